/*
 * Supplies the cookie of the saved Pan115 account, or null when getAccount returns none.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.Pan115AccountRepository

private class Pan115CloudViewModelLambda(
    private val pan115Repository: Pan115AccountRepository
) {
    suspend operator fun invoke(): String? = pan115Repository.getAccount()?.cookie
}
