/*
 * Suspends to read the stored UC account's cookie, or null when getAccount returns null.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.UCAccountRepository

suspend fun loadUcCookie(repository: UCAccountRepository) = repository.getAccount()?.cookie
