/*
 * Creates an account from a phone number, name, SMS code and verification token, posting them to
 * the sign-up endpoint for the device and parsing the returned tokens.
 */
package com.eldeza.app.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun GuangYaApi.smsSignUp(
    phoneNumber: String,
    name: String,
    code: String,
    verificationToken: String,
    device: GuangYaDevice
): GuangYaTokens = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("client_id", "GUANGYA_CLIENT_ID")
        .put("phone_number", phoneNumber)
        .put("name", name)
        .put("verification_code", code)
        .put("verification_token", verificationToken)
    val result = executeJson(accountRequest("https://account.guangyapan.com/v1/auth/signup", body.toString(), device).build())
    // Every non-success result maps to the invalid-or-expired-code message.
    ensureAccountSuccess(result, "短信验证码错误或已过期，请重新获取")
    parseTokens(result)
}
