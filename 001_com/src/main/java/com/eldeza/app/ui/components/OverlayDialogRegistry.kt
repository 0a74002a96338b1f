/*
 * Keeps overlay contents in a snapshot state list, so composables that read entries recompose
 * after add or remove.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf

object OverlayDialogRegistry {
    class Entry(
        val content: @Composable () -> Unit,
    )

    val entries = mutableStateListOf<Entry>()

    internal fun add(entry: Entry) {
        entries.add(entry)
    }

    internal fun remove(entry: Entry) {
        entries.remove(entry)
    }
}
