/*
 * Returns the engine version only while its state is RUNNING; otherwise, or if the query throws,
 * null.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.gopeed.GopeedEngine

internal suspend fun readEngineVersion(): String? = runCatching {
    if (GopeedEngine.state.value != GopeedEngine.State.RUNNING) null else GopeedEngine.version()
}.getOrNull()
