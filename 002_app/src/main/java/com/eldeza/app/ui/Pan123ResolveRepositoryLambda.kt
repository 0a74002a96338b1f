/*
 * Reads the saved Pan123 account's access token, returning null when getAccount finds no account.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.Pan123AccountRepository

private class Pan123ResolveRepositoryLambda(
    private val pan123Repository: Pan123AccountRepository
) {
    suspend operator fun invoke(): String? = pan123Repository.getAccount()?.accessToken
}
