/*
 * Runs library actions on OrbItem records as OrbCore extensions: filing favourites into another
 * folder, copying paths or files to the clipboard, removing records with or without their files,
 * reading media metadata, restoring saved selections, and deriving audio or text from a saved
 * file. State is shared through the items list, the operationJobs map keyed by item id, and
 * per-item flags. The metadataPending and removalPending flags keep a second favourite, removal or
 * metadata read off an item while one is running. Each item's operationGeneration counter lets a
 * running job see that it was cancelled or replaced, so it leaves the item's operation state
 * alone. Background work is launched in scope and handed to trackLocalOperation.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Moves each existing file of the item with OrbDownloadFolders.relocate and points the download
 * tasks and library items that used the old path at the new one. Any failure only sets a busy
 * message. The finally block clears the two flags that setFavorite set and then calls
 * scheduleMetadata.
 */
private suspend fun OrbCore.setFavoriteAction(item: OrbItem, value: Boolean) {
    try {
        // Iterates over a snapshot because item.paths itself is reassigned inside the loop when
        // item is among the records holding the moved path.
        item.paths.toList().forEach { path ->
            val original = File(path)
            if (!orbRegularFile(original)) return@forEach
            // The tasks are read before the move, so the rollback knows which task rows pointed at
            // the old path.
            val tasks = manager.tasks.first().filter { task -> task.savePath == path }
            val updated = mutableListOf<DownloadTaskEntity>()
            val target = withContext(Dispatchers.IO) { OrbDownloadFolders.relocate(content, original, value) }
            // When relocate returns the same absolute path, no task or item is rewritten for that
            // file.
            if (target.absolutePath != original.absolutePath) {
                try {
                    tasks.forEach { task ->
                        db.downloadTaskDao().complete(task.id, task.status, target.absolutePath, task.avgSpeed)
                        updated.add(task)
                    }
                } catch (error: Exception) {
                    // Put the file back and point the already updated tasks at the old path again.
                    withContext(Dispatchers.IO) { target.renameTo(original) }
                    // The list updated holds only tasks whose complete call succeeded, so only
                    // those are written back to the old path.
                    updated.forEach { task ->
                        db.downloadTaskDao().complete(task.id, task.status, path, task.avgSpeed)
                    }
                    // The rethrow reaches the outer catch, so the remaining paths are not
                    // processed.
                    throw error
                }
                // Example: paths [a, b] with a moved to a2 become [a2, b]; distinct drops the
                // duplicate if a2 was already listed.
                items.filter { current -> current.paths.contains(path) }.forEach { current ->
                    current.paths = current.paths.map { entry -> if (entry == path) target.absolutePath else entry }.distinct()
                    current.favorite = value
                }
                // Saving after each moved file keeps earlier moves recorded if a later file fails.
                persistLibrary()
            }
        }
        // Also reached when no file moved, for example when every path is missing.
        item.favorite = value
        persistLibrary()
        message = if (value) "已放进已收藏文件夹" else "已放回对应分类"
    } catch (_: Exception) {
        message = "文件正在使用，未完成的文件已保留，请稍后重试"
    } finally {
        item.metadataPending = false
        item.removalPending = false
        scheduleMetadata(item)
    }
}

private suspend fun OrbCore.startMediaInfo(file: File, source: OrbItem): OrbMediaInfo {
    return localMedia.metadata(file, source.contentKind)
}

private suspend fun OrbCore.startMediaOutput(file: File, info: OrbMediaInfo): File {
    return localMedia.audio(
        file,
        info,
        OrbDownloadFolders.directory(content, "audio.m4a")
    )
}

/**
 * Items no longer in the library, or with pending metadata or removal work, are ignored. Items
 * whose status is not "已保存" have no file to move, so only the flag changes. Setting favoriteFiled
 * first stops scheduleMetadata from calling this again for the same item. Both pending flags are
 * set before launch so that overlapping calls return early.
 */
internal fun OrbCore.setFavorite(item: OrbItem, value: Boolean) {
    if (item !in items || item.metadataPending || item.removalPending) return
    if (item.status != "已保存") {
        item.favorite = value
        persistLibrary()
        return
    }
    item.favoriteFiled = true
    item.metadataPending = true
    item.removalPending = true
    // NonCancellable keeps a cancelled scope from stopping the work between moving a file and
    // rewriting its task rows.
    val job = scope.launch { withContext(NonCancellable) { setFavoriteAction(item, value) } }
    trackLocalOperation(job)
}

internal fun OrbCore.copyFilePath(item: OrbItem) {
    val files = orbActionFiles(item)
    if (files.isEmpty()) { message = "文件已移动或删除，请重新获取"; return }
    try {
        // One absolute path per line, separated by CRLF.
        clipboard.copy(files.joinToString("\r\n") { it.absolutePath })
        message = "文件路径已复制"
    } catch (_: Exception) { message = "剪贴板暂时忙，请稍后再试" }
}

internal fun OrbCore.copyFile(item: OrbItem) {
    val files = orbActionFiles(item)
    if (files.isEmpty()) { message = "文件已移动或删除，请重新获取"; return }
    try {
        clipboard.copyFiles(files)
        message = if (files.size == 1) "文件已复制，可直接粘贴" else "已复制 ${files.size} 个文件"
    } catch (_: Exception) { message = "剪贴板暂时忙，请稍后再试" }
}

/**
 * Bumping the generation first makes a running job from startMediaOperation or redownloadDerived
 * see a mismatch and skip writing its own state. This function therefore writes the cancelled
 * state itself, and only over the preparing or running phase.
 */
internal fun OrbCore.cancelOperation(item: OrbItem) {
    item.operationGeneration++
    val job = operationJobs.remove(item.id)
    job?.cancel()
    item.operation?.let { current ->
        if (current.phase in listOf("preparing", "running")) {
            item.operation = current.copy(
                phase = "cancelled",
                progress = null,
                message = "已取消，原文件保留"
            )
        }
    }
}

/**
 * The mode "record" drops only the record, "recordFiles" drops the record and its files, and
 * "filesKeepFavorite" deletes files but keeps the record, which must be a favourite.
 */
internal fun OrbCore.removeLibraryItem(item: OrbItem, mode: String) {
    if (item !in items || mode !in listOf("record", "recordFiles", "filesKeepFavorite")) {
        message = "请选择要删除的内容"
        return
    }
    if (mode == "filesKeepFavorite" && !item.favorite) { message = "先收藏后可保留收藏删除文件"; return }
    if (item.removalPending) return
    val official = item.officialJob
    // While the official job runs, the function asks the client to cancel and waits up to 4 s. If
    // that wait times out, it cancels and joins the job. It then re-enters itself so every check
    // runs again.
    if (official?.isActive == true) {
        item.removalPending = true
        scope.launch {
            try {
                item.officialKey?.let { OrbNativeBrowser.client.officialControl(it, "cancel") }
                if (withTimeoutOrNull(4_000) { awaitOfficialJob(item) } == null) {
                    item.officialJob?.cancelAndJoin()
                }
            } finally {
                cancelOfficial(item)
                // The flag is cleared before re-entry, or the check above would return at once.
                item.removalPending = false
                removeLibraryItem(item, mode)
            }
        }
        return
    }
    item.removalPending = true
    cancelOfficial(item)
    // Task ids held by any other record are never paused or removed here, and their save paths
    // count as shared files.
    val sharedIds = items.filter { it !== item }.flatMap { it.taskIds }.toSet()
    cancelOperation(item)
    stop(item, sharedIds)
    // Removing only the record, with no selection save running, finishes at once and keeps the
    // files on disk.
    if (mode == "record" && !item.selectionSaving) {
        item.taskIds.filterNot(sharedIds::contains).forEach { manager.remove(it, deleteFiles = false) }
        items.remove(item); batchIds.remove(item.id); persistLibrary(); return
    }
    scope.launch {
        try {
            // The function waits up to 125 s for the item's own work to finish before touching its
            // files.
            withTimeout(125_000) { waitUntilIdle(item) }
            if (mode != "record") {
                val ownActiveIds = item.taskIds.filterNot(sharedIds::contains)
                ownActiveIds.forEach { manager.pause(it) }
                withTimeout(5_000) { waitForSharedTasks(this@removeLibraryItem, item, sharedIds) }
                val currentTasks = manager.tasks.first()
                val ownTaskPaths = currentTasks
                    .filter { it.id in item.taskIds && it.id !in sharedIds }
                    .map { it.savePath }
                    .filter { it.isNotBlank() }
                // Save paths of the item's own tasks are added, so files those tasks were still
                // writing are included in the deletion.
                item.paths = (item.paths + ownTaskPaths).distinct()
                var sharedSkipped = 0
                val ownPaths = item.paths.distinct()
                // Paths of every other record plus save paths of shared tasks are passed to
                // removeUnreferenced. Its return value is reported below as the number of shared
                // items kept.
                val sharedPathFiles = (
                    items.filter { it !== item }.flatMap { it.paths } +
                        currentTasks
                            .filter { it.id in sharedIds }
                            .map { it.savePath }
                            .filter { it.isNotBlank() }
                    ).map(::File)
                withContext(Dispatchers.IO) { sharedSkipped = removeUnreferenced(ownPaths, sharedPathFiles, 0) }
                item.taskIds.filterNot(sharedIds::contains).forEach { manager.remove(it, deleteFiles = false) }
                item.taskIds.clear(); item.lastSavedSelectionKey = ""
                if (mode == "recordFiles") { items.remove(item); batchIds.remove(item.id) }
                else {
                    // Only paths still present as regular files remain. Example: paths [a, s] with
                    // s shared leave [s] and the detail that shared files were kept.
                    item.paths = item.paths.filter { orbRegularFile(File(it)) }
                    item.status = "已保存"
                    item.cancelled = false
                    item.detail = if (item.paths.isEmpty()) "文件已删除，收藏已保留，可重新获取" else "其他记录仍在使用的文件已保留"
                }
                message = if (sharedSkipped > 0) "已处理，${sharedSkipped} 项共享文件或链接已保留"
                    else if (mode == "filesKeepFavorite") "文件已删除，收藏仍在" else "记录和文件已删除"
                persistLibrary()
            } else {
                item.taskIds.filterNot(sharedIds::contains).forEach { manager.remove(it, deleteFiles = false) }
                items.remove(item); batchIds.remove(item.id); persistLibrary()
            }
        } catch (error: CancellationException) { throw error }
        catch (_: Exception) {
            // The record stays in the library and its current state is saved.
            message = "文件正在使用或暂时无法删除，记录已保留"
            persistLibrary()
        }
        finally {
            item.removalPending = false
        }
    }
}

/**
 * A saved favourite that was not yet filed goes to setFavorite first, and that action's finally
 * calls back here. Otherwise the metadata read is skipped when the fingerprint of the existing
 * files matches the stored one.
 */
internal fun OrbCore.scheduleMetadata(item: OrbItem) {
    if (closing || item.metadataPending) return
    if (item.favorite && !item.favoriteFiled && item.status == "已保存") {
        setFavorite(item, true); return
    }
    val existingFiles = orbExistingFiles(item)
    val file = orbMainFile(item) ?: return
    val fingerprint = orbFingerprint(existingFiles)
    if (item.metadataPending || item.mediaInfo.fingerprint == fingerprint) return
    item.metadataPending = true
    val job = scope.launch {
        try {
            val receipt = withContext(Dispatchers.IO) { readReceipt(item) }
            val mediaInfo = withContext(Dispatchers.IO) { loadMediaInfo(this@scheduleMetadata, file, item, receipt) }
            // The result is stored only if the item is still listed and its files still give the
            // same fingerprint, so a read of files that changed meanwhile is discarded.
            if (items.contains(item) && orbFingerprint(orbExistingFiles(item)) == fingerprint) {
                val totalBytes = existingFiles.sumOf { it.length() }
                item.mediaInfo = mediaInfo.copy(
                    bytes = totalBytes,
                    fingerprint = fingerprint
                )
                persistLibrary()
            }
        } catch (error: CancellationException) { throw error }
        catch (_: Exception) { if (items.contains(item)) {
            val totalBytes = existingFiles.sumOf { it.length() }
            // On failure the fallback records the uppercase extension, cut to 16 characters (for
            // example "clip.mp4" gives "MP4"), together with the fingerprint, so the same files
            // are not read again.
            item.mediaInfo = OrbMediaInfo(file.extension.uppercase().take(16), bytes = totalBytes, fingerprint = fingerprint)
        }
        } finally { item.metadataPending = false }
    }
    trackLocalOperation(job)
}

/**
 * Opens each saved folder hint in the view model and waits for it to resolve. It then selects
 * exactly the recorded files and saves them. Any mismatch returns the item to the
 * waiting-for-selection state and sets needsAttention, while cancellation is rethrown.
 */
internal suspend fun OrbCore.restoreShareSelection(item: OrbItem, vm: ResolveViewModel) {
    val recipe = item.selectionRecipe ?: return
    try {
        orbRestoreFolderHints(recipe.optJSONArray("folders")).forEach { hint ->
            val part = item.parts.firstOrNull { it.isFolder && it.file?.fid == hint.id && it.name == hint.name }
                ?: item.parts.singleOrNull { it.isFolder && it.name == hint.name }
                ?: throw IllegalStateException("原文件夹已变化，请重新选择")
            val folder = requireNotNull(part.file)
            item.status = "识别中"
            item.detail = "正在定位收藏的文件"
            vm.openFolder(folder)
            waitForResolve(item, vm)
            item.folderTrail.add(OrbFolderHint(folder.fid, folder.fname))
        }
        // Everything is cleared first, so only the recorded files end up selected.
        item.parts.forEach { it.selected = false }
        val files = recipe.optJSONArray("files")
            ?: throw IllegalStateException("原选择记录缺失，请重新选择")
        if (files.length() <= 0) throw IllegalStateException("原选择记录缺失，请重新选择")
        for (index in 0 until files.length()) {
            val expected = files.getJSONObject(index)
            // A file must match both id and name, with no fallback, so another file with the same
            // name is never saved.
            val part = item.parts.firstOrNull {
                !it.isFolder && it.file?.fid == expected.optString("id") && it.name == expected.optString("name")
            } ?: throw IllegalStateException("原文件已变化，请重新选择，避免保存同名的其他文件")
            part.selected = true
        }
        saveParts(item)
    } catch (error: CancellationException) { throw error } catch (error: Exception) {
        item.reselecting = false
        item.status = "等你选择"
        item.detail = error.message ?: "请重新选择要保存的文件"
        needsAttention = true
    }
}

/**
 * Matches each saved record by position and throws to the caller if the kind or file name differs.
 * A missing index reads as -1, getOrNull returns null, and the comparison then fails.
 */
internal fun OrbCore.restoreMediaSelection(item: OrbItem) {
    val recipe = item.selectionRecipe ?: return
    val saved = recipe.optJSONArray("media") ?: return
    item.parts.forEach { it.selected = false }
    for (index in 0 until saved.length()) {
        val record = saved.getJSONObject(index)
        val part = item.parts.getOrNull(record.optInt("index", -1))
        if (part?.media?.kind?.name != record.optString("kind") || part.media.fileName != record.optString("name")) {
            throw IllegalStateException("原作品内容已变化，请重新选择")
        }
        part.selected = true
    }
    // This point is reached only when every record matched.
    item.reselecting = false
}

internal fun OrbCore.extractAudio(item: OrbItem) {
    startMediaOperation(item, "audio")
}

internal fun OrbCore.transcribe(item: OrbItem) {
    startMediaOperation(item, "transcribe")
}

/**
 * The owner is the target when an existing derived item is refilled, otherwise the source. Each
 * owner has at most one active job. A new library item is created only when no target is given.
 */
internal fun OrbCore.startMediaOperation(source: OrbItem, kind: String, target: OrbItem? = null) {
    if (closing) return
    val owner = target ?: source
    if (operationJobs[owner.id]?.isActive == true) return
    val input = orbMainFile(source) ?: run { message = "文件已移动或删除，请先重新获取"; return }
    owner.operationGeneration++
    val generation = owner.operationGeneration
    owner.operation = OrbOperation(kind, "preparing", null, if (kind == "audio") "正在准备提取音频" else "正在准备文字识别")
    operationJobs[owner.id] = scope.launch {
        try {
            // Timing starts before detection. For example, 2_500_000_000 ns elapsed is stored as
            // 2500 ms.
            val sourceStart = System.nanoTime()
            val detected = withContext(Dispatchers.IO) { startMediaInfo(input, source) }
            if (detected.audioCodec.isBlank() && source.contentKind != "audio") {
                throw IllegalStateException("文件里没有可用的音轨")
            }
            // cancelOperation bumps the generation, so throwing here sends the job to the cancel
            // branch, which then leaves the owner's operation untouched.
            if (owner.operationGeneration != generation) throw CancellationException()
            if (kind == "audio") owner.operation = OrbOperation(kind, "running", null, "正在无损提取音频")
            val output =
                if (kind == "audio") withContext(Dispatchers.IO) { startMediaOutput(input, detected) }
                else runSpeech(input, owner)
            ensureActive()
            if (owner.operationGeneration != generation) throw CancellationException()
            val result = target ?: OrbItem(
                url = source.url, input = source.input,
                intent = if (kind == "audio") "audio" else "text"
            )
            result.title = output.name
            result.contentKind = if (kind == "audio") "audio" else "text"
            result.paths = listOf(output.absolutePath)
            result.status = "已保存"
            result.detail = if (kind == "audio") "音频已保存，原文件保留" else "讲话内容已保存为文字"
            result.bytesDone = output.length(); result.bytesTotal = output.length(); result.progress = 1f
            result.downloadMs = (System.nanoTime() - sourceStart) / 1_000_000
            result.derivedKind = kind
            // Deriving from a derived item copies that item's origin, so every chain points back
            // to the first source.
            result.derivedOrigin = source.derivedOrigin ?: orbOrigin(source)
            result.cancelled = false
            if (target == null) addLibraryItem(result)
            scheduleMetadata(result)
            owner.operation = OrbOperation(kind, "complete", 1.0,
                if (kind == "audio") "音频已保存" else "文字已保存")
            message = owner.operation!!.message
            persistLibrary()
        } catch (_: TimeoutCancellationException) {
            // A local tool that runs past its time limit is a failure, not a cancellation.
            if (owner.operationGeneration == generation)
                owner.operation = OrbOperation(kind, "error", null, "本地处理未完成，请重试")
        } catch (error: CancellationException) {
            if (owner.operationGeneration == generation)
                owner.operation = OrbOperation(kind, "cancelled", null, "已取消，原文件保留")
            throw error
        } catch (error: Exception) {
            if (owner.operationGeneration == generation)
                owner.operation = OrbOperation(kind, "error", null, error.message?.take(150) ?: "本地处理未完成，请重试")
        } finally {
            // The entry is removed only if it is still this job, because a newer start may have
            // replaced it.
            if (operationJobs[owner.id] === coroutineContext[Job]) operationJobs.remove(owner.id)
        }
    }.also { trackLocalOperation(it) }
}

/**
 * The function reuses a non-derived item with the same origin and an existing file. Otherwise it
 * creates one from the origin JSON, restores its selection recipe and resumes it. It then derives
 * again into this item.
 */
internal fun OrbCore.redownloadDerived(item: OrbItem) {
    if (closing) return
    if (operationJobs[item.id]?.isActive == true) return
    val origin = item.derivedOrigin ?: run {
        message = "原始来源记录缺失，请重新获取原文件"
        return
    }
    item.operationGeneration++
    val generation = item.operationGeneration
    item.operation = OrbOperation(item.derivedKind, "preparing", null, "正在重新获取原文件")
    operationJobs[item.id] = scope.launch {
        try {
            val existing = items.firstOrNull {
                it !== item && it.derivedKind.isBlank() && orbOrigin(it).toString() == origin.toString() &&
                    orbMainFile(it) != null
            }
            val source = existing ?: OrbItem(
                url = origin.getString("url"), input = origin.optString("input", origin.getString("url")),
                intent = origin.optString("intent", "all")
            ).also {
                it.selectionRecipe = origin.optJSONObject("selection")
                it.reselecting = it.selectionRecipe != null
                addLibraryItem(it)
                batchIds.add(it.id)
                resumeOrigin(it)
            }
            try {
                // The function waits up to 5 minutes. A timeout is turned into
                // IllegalStateException, so it is shown as an error with the default message
                // instead of a cancellation.
                withTimeout(300_000) { awaitDerivedItem(source) }
            } catch (_: TimeoutCancellationException) {
                throw IllegalStateException()
            }
            if (item.operationGeneration != generation) throw CancellationException()
            // This job is still active, and startMediaOperation returns early while the owner's
            // map entry is active, so the entry must be removed first.
            operationJobs.remove(item.id)
            // Passing item as the target makes the new output overwrite this derived record
            // instead of adding a new one.
            startMediaOperation(source, item.derivedKind, item)
        } catch (error: CancellationException) {
            if (item.operationGeneration == generation)
                item.operation = OrbOperation(item.derivedKind, "cancelled", null, "已取消，下载任务保留")
            throw error
        } catch (error: Exception) {
            if (item.operationGeneration == generation)
                item.operation = OrbOperation(item.derivedKind, "error", null, error.message ?: "原文件暂时无法获取")
            if (operationJobs[item.id] === coroutineContext[Job]) operationJobs.remove(item.id)
        }
    }.also { trackLocalOperation(it) }
}
