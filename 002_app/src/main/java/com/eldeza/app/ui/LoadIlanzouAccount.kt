/*
 * Suspends and returns the whole iLanzou account exactly as the repository's getAccount gives it.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.ILanzouAccountRepository

suspend fun loadIlanzouAccount(repository: ILanzouAccountRepository) = repository.getAccount()
