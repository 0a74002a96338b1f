package com.eldeza.app.ui

import com.eldeza.app.data.repository.XunleiAccountRepository

/** Resolves the Xunlei access token of the stored account, or null when there is none. */
suspend fun resolveXunleiToken(repository: XunleiAccountRepository): String? {
    // No stored account yields null, not an error, so callers must handle absence.
    val account = repository.getAccount() ?: return null
    return account.accessToken
}
