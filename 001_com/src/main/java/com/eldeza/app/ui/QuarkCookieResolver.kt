package com.eldeza.app.ui

import com.eldeza.app.data.repository.QuarkAccountRepository

/** Resolves fresh Quark cookie from repository. */
suspend fun resolveQuarkCookie(repository: QuarkAccountRepository): String? {
    // Freshness is up to the repository; its result, including null, passes through.
    return repository.getFreshCookie()
}
