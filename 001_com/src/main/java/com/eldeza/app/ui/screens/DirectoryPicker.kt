/*
 * Asks the desktop layer for a directory path, or null when none.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.util.DesktopActions

internal suspend fun pickStorageDirectory(): String? = DesktopActions.pickDirectory()
