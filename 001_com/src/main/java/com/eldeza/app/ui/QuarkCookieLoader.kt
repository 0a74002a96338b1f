/*
 * Reads the stored Quark account's cookie, giving null when getAccount returns no account.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.QuarkAccountRepository

suspend fun quarkDriveCookie(repository: QuarkAccountRepository): String? {
    return repository.getAccount()?.cookie
}
