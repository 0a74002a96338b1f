package com.eldeza.app.ui

import com.eldeza.app.data.repository.UCAccountRepository

/** Resolves fresh UC cookie from repository. */
suspend fun resolveUcCookie(repository: UCAccountRepository): String? {
    // Freshness is up to the repository; its result, including null, passes through.
    return repository.getFreshCookie()
}
