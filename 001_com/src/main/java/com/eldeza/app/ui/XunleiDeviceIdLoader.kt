/*
 * Reads the Xunlei account's device ID, giving null when getAccount returns no account.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.XunleiAccountRepository

suspend fun xunleiDeviceId(repository: XunleiAccountRepository): String? {
    return repository.getAccount()?.deviceId
}
