/*
 * Fetches the account through the repository and returns its captcha token, giving null without an
 * account.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.XunleiAccountRepository

private suspend fun loadResolveCaptchaToken(repository: XunleiAccountRepository): String? {
  val account = repository.getAccount()
  return account?.captchaToken
}
