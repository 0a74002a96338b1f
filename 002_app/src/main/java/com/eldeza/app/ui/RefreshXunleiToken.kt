/*
 * Refreshes the stored Xunlei account's tokens through the API and saves the new pair to the
 * repository before returning it.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.repository.XunleiAccountRepository

/**
 * 刷新 token，返回新的 accessToken 和 refreshToken。
 */
suspend fun refreshXunleiToken(
    deviceId: String,
    xunleiRepository: XunleiAccountRepository,
    xunleiApi: XunleiApi
): Pair<String, String>? {
    val acc = xunleiRepository.getAccount()
    // Without an account or a refresh token, nothing is sent and null is returned.
    if (acc == null || acc.refreshToken.isBlank()) return null
    val authType = acc.authType
    val tokens = xunleiApi.refreshToken(acc.refreshToken, deviceId, authType) ?: return null
    xunleiRepository.updateTokens(tokens.first, tokens.second)
    return tokens
}
