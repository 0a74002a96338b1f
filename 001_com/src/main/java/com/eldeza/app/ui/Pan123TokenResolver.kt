package com.eldeza.app.ui

import com.eldeza.app.data.repository.Pan123AccountRepository

/** Resolves the 123pan access token of the stored account, or null when there is none. */
suspend fun resolvePan123Token(repository: Pan123AccountRepository): String? {
    // No stored account yields null, not an error, so callers must handle absence.
    val account = repository.getAccount() ?: return null
    return account.accessToken
}
