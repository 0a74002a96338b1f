/*
 * Checks an SMS code for a verification id with the account service and returns the verification
 * token from its reply.
 */
package com.eldeza.app.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun GuangYaApi.verifySmsCode(code: String, verificationId: String, device: GuangYaDevice): String = withContext(Dispatchers.IO) {
    // Codes other than 4 to 8 digits, such as "123", fail before any request is sent.
    if (!code.matches(Regex("^[0-9]{4,8}$"))) throw IllegalStateException("短信验证码错误或已过期，请重新获取")
    val body = JSONObject()
        .put("client_id", "GUANGYA_CLIENT_ID")
        .put("verification_id", verificationId)
        .put("verification_code", code)
    val result = executeJson(accountRequest("https://account.guangyapan.com/v1/auth/verification/verify", body.toString(), device).build())
    ensureAccountSuccess(result, "短信验证码错误或已过期，请重新获取")
    // A blank token counts as failure even after a success result.
    accountString(result, "verification_token").ifBlank { throw IllegalStateException("短信验证码错误或已过期，请重新获取") }
}
