package com.eldeza.app.ui

import com.eldeza.app.data.repository.XunleiAccountRepository

/**
 * Null when no account is stored; a blank token passes through unchecked.
 */
private suspend fun loadResolveAccessToken(repository: XunleiAccountRepository): String? {
  // Only the access token is returned; the refresh token is never used as a fallback.
  return repository.getAccount()?.accessToken
}
