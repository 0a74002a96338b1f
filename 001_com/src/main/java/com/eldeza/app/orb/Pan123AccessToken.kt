/*
 * Returns the stored Pan123 account's access token, or null when no account exists.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.repository.Pan123AccountRepository

private suspend fun pan123AccessToken(repository: Pan123AccountRepository): String? {
    val account = repository.getAccount()
    return account?.accessToken
}
