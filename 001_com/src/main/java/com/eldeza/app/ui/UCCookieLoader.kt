/*
 * Reads the stored UC account's cookie, giving null when getAccount returns no account.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.UCAccountRepository

suspend fun ucDriveCookie(repository: UCAccountRepository): String? {
    return repository.getAccount()?.cookie
}
