package com.eldeza.app.orb

import com.eldeza.app.ui.viewmodel.ResolveUiState
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class OrbCore {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val latency = OrbLatency()
    private val enqueueing = Mutex()

    internal suspend fun waitForResolve(item: OrbItem, vm: ResolveViewModel, autoSaveSingle: Boolean = false) {
        // Poll until the view model leaves its loading/idle states; bail out once the item is cancelled.
        while (vm.uiState is ResolveUiState.Loading || vm.uiState is ResolveUiState.Idle) {
            delay(25)
            if (item.cancelled) return
        }
        if (item.cancelled || item.removalPending) return
        when (val state = vm.uiState) {
            is ResolveUiState.Detail -> {
                item.latency?.mark("resolved")
                item.title = state.session.title.ifBlank { "分享里的内容" }
                item.parts.clear()
                item.parts += state.files.map { OrbPart(it.fname, it.isdir, file = it) }
                val singleFile = state.files.singleOrNull()
                // Auto-save only applies to a lone real file at the top level, outside
                // reselection.
                if (autoSaveSingle && !item.reselecting && item.selectionRecipe == null && item.folderTrail.isEmpty() &&
                    singleFile != null && !singleFile.isdir && singleFile.fid.isNotBlank() && singleFile.fname.isNotBlank()
                ) {
                    saveParts(item); return
                }
                item.status = "等你选择"
                item.detail = when {
                    state.files.isEmpty() -> "当前目录没有可保存的文件"
                    // Some files were already saved, so everything is deselected and the user
                    // picks what remains.
                    item.paths.isNotEmpty() -> { item.parts.forEach { it.selected = false }; "已保存的文件保留，请选择尚未完成的内容" }
                    else -> "找到 ${state.files.size} 项内容，选择要保存的文件"
                }
                needsAttention = true
            }

            is ResolveUiState.Error -> throw IllegalStateException(state.message)
            else -> throw IllegalStateException("没有读取到分享内容")
        }
    }

    fun folder(item: OrbItem, part: OrbPart?) {
        val vm = item.vm ?: return
        if (item.folderOpening || item.cancelled) return
        item.folderOpening = true; item.status = "识别中"; item.detail = "正在打开文件夹"
        // LAZY start means folderJob is assigned before the body runs; with Main.immediate an
        // eager launch could run the body first.
        item.folderJob = scope.launch(start = CoroutineStart.LAZY) { folderContents(part, item, this@OrbCore, vm) }
        item.folderJob?.start()
    }

    fun saveSelected(item: OrbItem) {
        scope.launch {
            try {
                saveParts(item)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is never reported to the user as a save failure.
                throw e
            } catch (e: Exception) {
                if (!item.cancelled) { fail(item, friendly(e)); saveLibrary() }
            }
        }
    }
    internal suspend fun saveParts(item: OrbItem) {
        if (item.removalPending) return
        val selected = item.parts.filter { it.selected && !it.isFolder }
        if (selected.isEmpty()) { item.detail = "先选一份你想要的内容"; return }
        // Sorting the keys makes the digest ignore selection order; NUL separates entries.
        val selectionKey = orbDigest(selected.map { part ->
            part.file?.let { "file:${it.fid}:${it.pdirFid}" }
                ?: part.media?.let { "media:${it.url}:${it.audioUrl}:${it.motionUrl}" }
                ?: part.name
        }.sorted().joinToString("\u0000"))
        // Skips a second save while one is running, or when this exact selection has already
        // produced tasks.
        if (item.selectionSaving || (item.taskIds.isNotEmpty() && item.lastSavedSelectionKey == selectionKey)) return
        item.selectionSaving = true
        val selectedRecipe = orbCaptureSelection(item, selected)
        item.selectionRecipe = selectedRecipe
        val count = item.taskIds.size
        try {
            if (!holdTransfer(item)) return
            // The shared mutex lets only one item enqueue at a time.
            enqueueing.withLock { savePartsLocked(item, selected) }
            // The selection counts as saved only if new task ids appeared and no download failures
            // are pending.
            if (!item.cancelled && item.pendingDownloadFailures == 0 && item.taskIds.size > count) {
                item.lastSavedSelectionKey = selectionKey
                item.selectionRecipe = selectedRecipe
                item.reselecting = false
            }
        } finally {
            item.selectionSaving = false
            // NonCancellable makes sure the transfer hold is released even when this coroutine is
            // cancelled during the save.
            withContext(NonCancellable) { releaseTransfer() }
        }
    }

}
