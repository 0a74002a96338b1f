/*
 * Reads the Xunlei account's access token, giving null when getAccount returns no account.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.XunleiAccountRepository

suspend fun xunleiAccessToken(repository: XunleiAccountRepository): String? {
    return repository.getAccount()?.accessToken
}
