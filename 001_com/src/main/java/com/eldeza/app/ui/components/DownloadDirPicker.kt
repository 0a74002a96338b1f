/*
 * Returns a remembered launcher that runs the directory chooser on the IO dispatcher and passes a
 * non-blank chosen path to the caller's callback.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.eldeza.app.util.DesktopActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun rememberDownloadDirPicker(): (onPicked: (String) -> Unit) -> Unit {
    val scope = rememberCoroutineScope()
    // Keyed on scope, so the same lambda is returned across recompositions.
    return remember(scope) {
        { onPicked ->
            scope.launch {
                val dir = withContext(Dispatchers.IO) { DesktopActions.pickDirectory() }
                // Null or blank results never reach onPicked.
                if (!dir.isNullOrBlank()) onPicked(dir)
            }
        }
    }
}
