package com.eldeza.app.util

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/** Windows look-and-feel queries; on other systems they answer "not Windows" / "light". */
object WindowsTitleBar {
    val isWindows: Boolean = System.getProperty("os.name", "").lowercase().contains("win")

    @JvmName("isWindowsOs")
    fun isWindows(): Boolean = isWindows

    /** Whether Windows is set to dark app mode (`AppsUseLightTheme` = 0); false elsewhere. */
    fun systemIsDarkMode(): Boolean {
        if (!isWindows) return false
        return runCatching {
            Advapi32Util.registryGetIntValue(
                WinReg.HKEY_CURRENT_USER,
                "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                "AppsUseLightTheme",
            ) == 0
        }.getOrDefault(false)
    }
}
