package com.eldeza.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.eldeza.app.util.DesktopActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared "choose download folder" action.
 *
 * Runs [DesktopActions.pickDirectory] on the IO dispatcher and hands the chosen
 * path to the caller. A null or blank result is ignored.
 *
 * @return a `(onPickedDir) -> Unit` launcher that starts the picker in a
 *   composition-scoped coroutine.
 */
@Composable
fun rememberDownloadDirPicker(): (onPickedDir: (String) -> Unit) -> Unit {
    // Launched pickers are cancelled when this leaves composition, so a pick still open then never
    // reports.
    val scope = rememberCoroutineScope()
    return { onPickedDir ->
        scope.launch {
            // The picker runs off the UI thread, and onPickedDir resumes on the scope's own
            // dispatcher.
            val path = withContext(Dispatchers.IO) { DesktopActions.pickDirectory() }
            if (!path.isNullOrBlank()) onPickedDir(path)
        }
    }
}
