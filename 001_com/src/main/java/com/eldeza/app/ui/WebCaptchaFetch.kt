/*
 * Suspends while the account repository refreshes the web captcha for the two given strings, then
 * returns its PanCaptcha unchanged.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.network.PanCaptcha
import com.eldeza.app.data.repository.XunleiAccountRepository

internal suspend fun fetchWebCaptcha(
    xunleiRepository: XunleiAccountRepository,
    first: String,
    second: String,
): PanCaptcha {
    return xunleiRepository.refreshWebCaptcha(first, second)
}
