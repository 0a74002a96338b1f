/*
 * Reports storage permission as granted: invoke always returns true without checking.
 */
package com.eldeza.app.data.download

internal class StoragePermissionProvider {
    suspend operator fun invoke(): Boolean = true
}
