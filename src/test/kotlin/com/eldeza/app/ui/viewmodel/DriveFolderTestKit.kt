package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.model.ShareFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/** The files of a loaded list; null while loading or after a failure. */
fun Any?.files(): List<ShareFile>? = when (this) {
    is C139CloudUiState.Loaded -> files
    is Pan123CloudUiState.Loaded -> files
    else -> null
}

/** Runs [op], then waits until the list failed; hands back the message shown. */
fun <S> DriveFolderViewModel<S>.failure(op: DriveFolderViewModel<S>.() -> Unit): String {
    op()
    var message: String? = null
    TestDownloads.until {
        message = when (val s = uiState) { is C139CloudUiState.Error -> s.message; is Pan123CloudUiState.Error -> s.message; else -> null }
        message != null
    }
    return message!!
}

fun List<ShareFile>.named(name: String) = single { it.fname == name }

/** Runs [op], then waits until the list is loaded, no operation runs and [check] holds for it. */
fun <S> DriveFolderViewModel<S>.after(op: DriveFolderViewModel<S>.() -> Unit, check: (List<ShareFile>) -> Boolean = { true }): List<ShareFile> {
    op()
    var files: List<ShareFile>? = null
    TestDownloads.until { files = uiState.files(); !isOperating && files?.let(check) == true }
    return files!!
}

/** Waits until [name] in [dir] has [size] bytes. */
fun awaitFile(dir: String, name: String, size: Long): File =
    File(dir, name).also { f -> TestDownloads.until { f.length() == size } }

/** Follows [read] as a page does (anew only when snapshot state it reads changes); hands back the latest value seen. */
fun <T> follow(read: () -> T): () -> T? {
    var last: T? = null
    CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { snapshotFlow(read).collect { last = it } }
    return { Snapshot.sendApplyNotifications(); last }
}
