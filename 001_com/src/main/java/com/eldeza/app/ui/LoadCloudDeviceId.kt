/*
 * Returns the repository account's device id, or null when there is no account.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.XunleiAccountRepository

private suspend fun loadCloudDeviceId(repository: XunleiAccountRepository): String? {
  return repository.getAccount()?.deviceId
}
