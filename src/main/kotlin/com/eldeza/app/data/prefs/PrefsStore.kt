package com.eldeza.app.data.prefs

import com.talnoro.preview.PreviewPreferencesFactory
import java.util.prefs.Preferences

/**
 * The one persistent key/value store behind [SettingsRepository] and `AppContext.miscPrefs`.
 *
 * With `YUNX_DESKTOP_DATA_DIR` set (a separate profile, as tests and tries use), the store is
 * [PreviewPreferencesFactory]'s files under that folder; otherwise the platform's user preferences.
 */
internal object PrefsStore {
    private val root: Preferences = run {
        if (!System.getenv("YUNX_DESKTOP_DATA_DIR").isNullOrBlank()) {
            System.setProperty("java.util.prefs.PreferencesFactory", PreviewPreferencesFactory::class.java.name)
        }
        Preferences.userRoot().node("yunx")
    }

    val settings: Preferences = root.node("settings")
    val misc: Preferences = root.node("misc")
}
