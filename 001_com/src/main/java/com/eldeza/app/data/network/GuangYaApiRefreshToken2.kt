/*
 * Exchanges a refresh token for new tokens through the account endpoint with an X-Action header of
 * 401. It returns null when the reply is not a success.
 */
package com.eldeza.app.data.network

import org.json.JSONObject

internal suspend fun GuangYaApi.refreshToken(
    refreshToken: String,
    device: GuangYaDevice,
): GuangYaTokens? {
    val body = JSONObject()
        .put("client_id", "YOUR_CLIENT_ID")
        .put("grant_type", "refresh_token")
        .put("refresh_token", refreshToken)
        .toString()
    val json = executeJson(
        accountRequest(
            url = "https://account.guangyapan.com/v1/auth/token",
            body = body,
            device = device,
        ).header("X-Action", "401").build(),
    )
    return if (json.isSuccess()) json.parseTokens() else null
}
