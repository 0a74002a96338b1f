/*
 * Yields the current account's device id, null without an account.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.repository.XunleiAccountRepository

private class DeviceIdOf(private val xa: XunleiAccountRepository) {
    suspend operator fun invoke(): String? = xa.getAccount()?.deviceId
}
