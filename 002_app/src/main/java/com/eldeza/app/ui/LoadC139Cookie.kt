/*
 * Suspends to read the stored C139 account's cookie, or null when getAccount returns null.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.C139AccountRepository

suspend fun loadC139Cookie(repository: C139AccountRepository) = repository.getAccount()?.cookie
