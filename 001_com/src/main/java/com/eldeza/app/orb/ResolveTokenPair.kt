/*
 * Wraps the API's refresh provider as a suspend call returning a token pair, keyed by the stored
 * account's device id.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.repository.XunleiAccountRepository

private class ResolveTokenPair(
    private val xa: XunleiAccountRepository,
    private val x: XunleiApi,
) {
    // 用当前账号的 deviceId 调用 API 的刷新提供者；无账号时返回 null。
    suspend operator fun invoke(): Pair<String, String>? {
        val account = xa.getAccount() ?: return null
        return x.refreshTokenProvider(account.deviceId)
    }
}
