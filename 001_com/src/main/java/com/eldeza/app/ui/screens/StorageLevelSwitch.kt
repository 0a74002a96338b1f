/*
 * Passes the requested encryption level to the encryption manager and returns its Result
 * unchanged.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.security.DbEncryptionLevel
import com.eldeza.app.data.security.DbEncryptionManager

internal suspend fun switchStorageLevel(target: DbEncryptionLevel): Result<DbEncryptionLevel> =
    DbEncryptionManager.switchTo(target)
