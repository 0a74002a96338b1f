/*
 * Reads the stored C139 account's cookie, giving null when getAccount returns no account.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.C139AccountRepository

suspend fun c139CloudCookie(repository: C139AccountRepository): String? {
    return repository.getAccount()?.cookie
}
