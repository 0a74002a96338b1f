/*
 * Refreshes the stored account's tokens. Returns null without calling the API when there is no
 * account or its refresh token is blank, and saves the returned pair only when the API result is
 * non-null.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.repository.XunleiAccountRepository

internal suspend fun refreshXunleiTokens(
    input: String,
    xunleiRepository: XunleiAccountRepository,
    xunleiApi: XunleiApi,
): Pair<String, String>? {
    val entity = xunleiRepository.getAccount()
    if (entity == null || entity.refreshToken.isBlank()) return null
    val result = xunleiApi.refreshToken(entity.refreshToken, input, entity.authType)
    if (result != null) {
        xunleiRepository.updateTokens(result.first, result.second)
    }
    return result
}
