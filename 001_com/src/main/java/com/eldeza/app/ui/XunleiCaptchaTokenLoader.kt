/*
 * Reads the Xunlei account's captcha token, giving null when getAccount returns no account.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.XunleiAccountRepository

suspend fun xunleiCaptchaToken(repository: XunleiAccountRepository): String? {
    return repository.getAccount()?.captchaToken
}
