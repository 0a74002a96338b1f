/*
 * Returns the current account's captcha token, or null without an account.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.repository.XunleiAccountRepository

private class CaptchaTokenOf(private val xa: XunleiAccountRepository) {
    suspend operator fun invoke(): String? = xa.getAccount()?.captchaToken
}
