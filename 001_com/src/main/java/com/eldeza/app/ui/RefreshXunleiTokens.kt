package com.eldeza.app.ui

import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.repository.XunleiAccountRepository

// ── Token refresh ────────────────────────────────────
/**
 * Refreshes the stored tokens using the account's refresh token.
 * The account's deviceId and authType are passed along with the request.
 * Returns null when there is no account, no refresh token, or the refresh fails.
 */
private suspend fun refreshXunleiTokens(
  repository: XunleiAccountRepository,
  api: XunleiApi,
): Pair<String, String>? {
  val account = repository.getAccount() ?: return null
  // A blank refresh token returns early, so the API is never called.
  if (account.refreshToken.isBlank()) return null
  val result = api.refreshToken(account.refreshToken, account.deviceId, account.authType)
  // Tokens are written only on success; a failed refresh leaves stored ones untouched.
  if (result != null) {
    repository.updateTokens(result.first, result.second)
  }
  return result
}
