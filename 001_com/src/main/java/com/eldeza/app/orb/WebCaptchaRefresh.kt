/*
 * Forwards a web captcha refresh for an action and device id to the account repository.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.PanCaptcha
import com.eldeza.app.data.repository.XunleiAccountRepository

private class WebCaptchaRefresh(private val xa: XunleiAccountRepository) {
    suspend operator fun invoke(action: String, deviceId: String): PanCaptcha? = xa.refreshWebCaptcha(action, deviceId)
}
