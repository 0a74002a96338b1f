/*
 * Starts a captcha check for an account action on the given device and returns the captcha token
 * and validation URL from the reply, each null when blank.
 */
package com.eldeza.app.data.network

import org.json.JSONObject

internal suspend fun GuangYaApi.initCaptcha(
    action: String,
    device: GuangYaDevice,
    meta: JSONObject,
): GuangYaApi.CaptchaInit {
    val body = JSONObject()
        .put("client_id", "YOUR_CLIENT_ID")
        .put("action", action)
        .put("device_id", device.deviceId)
        .put("captcha_token", "")
        .put("meta", meta)
        .toString()
    val json = executeJson(
        accountRequest(
            url = "https://account.guangyapan.com/v1/shield/captcha/init",
            body = body,
            device = device,
        ).build(),
    )
    // The status is not checked here, so a reply that lacks these fields yields a CaptchaInit with
    // both values null.
    return GuangYaApi.CaptchaInit(
        captchaToken = json.optString("captcha_token").takeIf { it.isNotBlank() },
        validationUrl = json.optString("url").takeIf { it.isNotBlank() },
    )
}
