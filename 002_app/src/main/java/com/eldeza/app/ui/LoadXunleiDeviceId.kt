/*
 * Suspends to read the stored Xunlei account's device id, or null when getAccount returns null.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.XunleiAccountRepository

suspend fun loadXunleiDeviceId(repository: XunleiAccountRepository) = repository.getAccount()?.deviceId
