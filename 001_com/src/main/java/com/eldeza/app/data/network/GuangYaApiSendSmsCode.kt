/*
 * Requests an SMS code for a phone number behind a captcha check. It makes up to three send
 * attempts and fetches a fresh captcha challenge after each rejected one.
 */
package com.eldeza.app.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun GuangYaApi.sendSmsCode(phoneNumber: String, device: GuangYaDevice): GuangYaSmsChallenge = withContext(Dispatchers.IO) {
    val body = JSONObject().put("phone_number", phoneNumber)
    var challenge = initCaptcha("POST:/v1/auth/verification", device, body)
    // Only a CaptchaException leads to a retry. A refreshed challenge carrying a validation URL
    // also throws, and the third rejection (index 2) throws instead of fetching again.
    repeat(3) { index ->
        val captchaUrl = challenge.validationUrl
        // A captcha URL means an interactive web check is required, which is not supported here
        if (!captchaUrl.isNullOrBlank()) throw IllegalStateException("光鸭需要网页人机验证，请稍后重试或改用账号密码登录")
        try {
            return@withContext doSendSmsCode(phoneNumber, challenge.captchaToken, device)
        } catch (e: GuangYaApi.CaptchaException) {
            if (index == 2) throw IllegalStateException("光鸭安全验证未通过，请重试或改用账号密码登录")
            challenge = initCaptcha("POST:/v1/auth/verification", device, body)
        }
    }
    throw IllegalStateException("光鸭安全验证未通过，请重试或改用账号密码登录")
}
