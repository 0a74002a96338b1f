/*
 * Suspends to read the stored Xunlei account's captcha token, or null when getAccount returns
 * null.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.XunleiAccountRepository

suspend fun loadXunleiCaptchaToken(repository: XunleiAccountRepository) = repository.getAccount()?.captchaToken
