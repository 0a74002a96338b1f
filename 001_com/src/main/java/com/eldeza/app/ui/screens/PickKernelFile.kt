/*
 * Opens a file picker with a zip-and-exe filter plus an all-files fallback; each pair is a label
 * and its semicolon-separated patterns.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.util.DesktopActions

internal suspend fun pickKernelFile(): String? = DesktopActions.pickFile(
    listOf(
        "Gopeed 内核 (*.zip;*.exe)" to "*.zip;*.exe",
        "所有文件 (*.*)" to "*.*",
    )
)
