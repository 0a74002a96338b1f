/*
 * Suspends to read the stored Pan115 account's cookie, or null when getAccount returns null.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.Pan115AccountRepository

suspend fun loadPan115Cookie(repository: Pan115AccountRepository) = repository.getAccount()?.cookie
