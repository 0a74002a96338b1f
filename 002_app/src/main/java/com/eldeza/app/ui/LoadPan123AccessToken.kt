/*
 * Suspends to read the stored Pan123 account's access token, or null when getAccount returns null.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.Pan123AccountRepository

suspend fun loadPan123AccessToken(repository: Pan123AccountRepository) = repository.getAccount()?.accessToken
