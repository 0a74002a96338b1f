/*
 * Refreshes tokens for the stored account when its device id matches, and saves them only if that
 * account is unchanged meanwhile.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.repository.XunleiAccountRepository

private class ResolveTokens(
    private val xa: XunleiAccountRepository,
    private val x: XunleiApi
) {
    suspend operator fun invoke(deviceId: String): Pair<String, String>? {
        val account = xa.getAccount() ?: return null
        if (account.deviceId != deviceId || account.refreshToken.isBlank()) return null
        val tokens = x.refreshToken(account.refreshToken, deviceId, account.authType) ?: return null
        val (accessToken, refreshToken) = tokens
        val latest = xa.getAccount()
        // A different account or a changed access token skips saving, but the pair is still
        // returned.
        if (latest != null && latest.id == account.id && latest.accessToken == account.accessToken) {
            // A blank new refresh token keeps the old one.
            xa.updateTokens(accessToken, refreshToken.ifBlank { account.refreshToken })
        }
        return tokens
    }
}
