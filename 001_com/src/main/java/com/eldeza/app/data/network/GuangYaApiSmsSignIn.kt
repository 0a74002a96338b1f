/*
 * Signs in with a phone number, SMS code and verification token for the given device, and parses
 * the successful response into tokens.
 */
package com.eldeza.app.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun GuangYaApi.smsSignIn(
    phoneNumber: String,
    code: String,
    verificationToken: String,
    device: GuangYaDevice
): GuangYaTokens = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("client_id", "GUANGYA_CLIENT_ID")
        .put("username", phoneNumber)
        .put("verification_code", code)
        .put("verification_token", verificationToken)
    val result = executeJson(accountRequest("https://account.guangyapan.com/v1/auth/signin", body.toString(), device).build())
    // Any non-success account result is reported as an invalid or expired code.
    ensureAccountSuccess(result, "短信验证码错误或已过期，请重新获取")
    parseTokens(result)
}
