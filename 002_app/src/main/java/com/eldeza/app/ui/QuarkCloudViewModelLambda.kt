/*
 * Returns whatever cookie getFreshCookie produces for Quark, including null when it yields none.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.QuarkAccountRepository

private class QuarkCloudViewModelLambda(
    private val repository: QuarkAccountRepository
) {
    suspend operator fun invoke(): String? = repository.getFreshCookie()
}
