/*
 * Turns the state held by OrbCore into the JSON snapshot the orb interface reads, and runs the
 * commands that interface drops as JSON files into a directory. The list-based snapshot works out
 * batch totals, progress, phase and caption from the items in the current batch, then describes up
 * to 120 items for the library view with the actions each one allows. The core-based snapshot
 * wraps it with settings, candidate, accounts, storage and the save directory. consume reads,
 * deletes and then dispatches each command file to OrbCore, so the next snapshot shows the result.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.SourceProtection
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own apart from the two status sets at the bottom; all mutable state lives
 * in the OrbCore passed in.
 */
internal object OrbPresentation {
    /**
     * Passes a copy of the item list made by toList, so the batch counts and the item array are
     * all built from the same set of items.
     */
    fun snapshot(core: OrbCore): JSONObject =
        snapshot(core.items.toList(), core.batchIds, core.receiving, core.message)
            .put("settings", core.settings)
            .put("candidate", core.candidate ?: JSONObject.NULL)
            .put("accounts", core.accounts)
            .put("storage", core.storageSnapshot())
            .put("saveDirectory", core.content.absolutePath)

    fun snapshot(
        items: List<OrbItem>,
        batchIds: List<String>,
        receiving: Boolean,
        message: String
    ): JSONObject {
        // Batch figures use only items whose id is in batchIds, while the item array below draws
        // from the full list.
        val active = items.filter { it.id in batchIds }
        val running = active.filter { it.status in pauseStates }
        val saved = active.count { it.status == "已保存" }
        val waiting = active.any { it.status == "等你选择" }
        val failed = active.any { it.status == "需要处理" }
        val paused = active.any { it.status in resumeStates }
        val total = active.sumOf { it.bytesTotal.coerceAtLeast(0L) }
        // Each item's done bytes are clamped to the range zero to its own total, so a stale or
        // negative counter cannot push progress above one: 150 done of 100 counts as 100, and a
        // total of -1 counts as 0.
        val done = active.sumOf { it.bytesDone.coerceAtLeast(0L).coerceAtMost(it.bytesTotal.coerceAtLeast(0L)) }
        // Cases are tried in order, and progress is null when none applies, which the result
        // writes as JSON null.
        val progress = when {
            active.isNotEmpty() && saved == active.size -> 1.0
            // The byte ratio is used only if every active item has a known size or is saved. For
            // example, 50 of 100 and 30 of 300 give 80 / 400 = 0.2.
            active.isNotEmpty() && active.all { it.bytesTotal > 0L || it.status == "已保存" } && total > 0L -> done.toDouble() / total
            // Falls back to averaging per-item fractions when some "获取中" item reports segment
            // progress. A saved item plus one at segment progress 0.5 gives 0.75.
            active.any { it.status == "获取中" && it.segmentProgress != null } -> {
                val values = active.map {
                    when {
                        it.status == "已保存" -> 1.0
                        it.bytesTotal > 0L -> (it.bytesDone.toDouble() / it.bytesTotal).coerceIn(0.0, 1.0)
                        else -> it.segmentProgress?.toDouble()
                    }
                }
                // If any item has neither a byte total nor segment progress, a partial average
                // would mislead, so progress stays null.
                if (values.all { it != null }) values.filterNotNull().average() else null
            }
            else -> null
        }
        // The order sets precedence: an active fetch outranks a waiting choice, which outranks
        // errors, pauses and completion.
        val phase = when {
            running.any { it.status == "获取中" } -> "downloading"
            running.isNotEmpty() -> "resolving"
            waiting -> "waiting"
            failed -> "error"
            paused -> "paused"
            active.isNotEmpty() && saved == active.size -> "complete"
            else -> "idle"
        }
        val caption = when (phase) {
            "resolving" -> "正在看看链接里有什么"
            "downloading" -> "正在获取 ${running.size} 项"
            "waiting" -> "有内容等你选择"
            "error" -> "有一份内容需要处理"
            "complete" -> {
                // The video caption is used only when the batch holds exactly one item; with
                // several items, the count caption is used.
                val kind = active.singleOrNull()?.let(::orbItemKind)
                if (kind == "video") "视频已保存" else "已保存 ${active.size} 项内容"
            }
            "paused" -> "获取已暂停"
            else -> if (receiving) "复制链接，交给我" else "接收已暂停"
        }
        val jsonItems = JSONArray().apply {
            // Created once per snapshot and shared by all items in the window, so each
            // orbActionFiles call sees entries added while earlier items were processed.
            val browserUsedPaths = mutableSetOf<java.nio.file.Path>()
            orbLibraryWindow(items, 120).forEach { item ->
                val copiedFiles = orbActionFiles(item, browserUsedPaths)
                // Only saved items can be revealed or opened; for other items, folders is empty,
                // which turns off canRevealItem and canOpen.
                val folders = if (item.status == "已保存") {
                    copiedFiles + item.paths.map(::File).filter(File::isDirectory)
                } else emptyList()
                // Prefers the first non-text file as the file shown for the item, and falls back
                // to the first file of any kind.
                val revealFile = copiedFiles.firstOrNull { orbFileKind(it.name) != "text" } ?: copiedFiles.firstOrNull()
                val info = item.mediaInfo
                put(JSONObject()
                    .put("id", item.id)
                    .put("title", item.title)
                    .put("status", item.status)
                    .put("detail", item.detail)
                    .put("progress", if (item.status == "已保存") 1.0f else item.segmentProgress ?: item.progress)
                    .put("bytesDone", item.bytesDone)
                    .put("bytesTotal", item.bytesTotal)
                    .put("speed", item.speed)
                    .put("resumeMode", item.resumeMode)
                    .put("restartRequired", item.resumeMode == "restart")
                    .put("kind", orbItemKind(item))
                    .put("sourceLabel", orbSourceLabel(item))
                    .put("canCopySource", orbSourceText(item).isNotBlank())
                    .put("canRevealItem", folders.isNotEmpty())
                    .put("canPause", item.status in pauseStates || item.sourceLoginPending && item.status == "需要处理" || item.officialJob?.isActive == true && item.status == "需要登录")
                    .put("officialOnly", false)
                    .put("canOfficialOpen", item.officialJob?.isActive == true && item.status in listOf("需要登录", "等你选择"))
                    .put("canResume", item.status in listOf("已暂停", "已停止", "需要处理"))
                    .put("canOpen", folders.isNotEmpty())
                    .put("parts", JSONArray().apply {
                        // Each part's index is its position in item.parts, which is the index the
                        // "folder" and "select" commands send back.
                        item.parts.forEachIndexed { index, part ->
                            put(JSONObject().put("index", index).put("name", part.name).put("folder", part.isFolder).put("selected", part.selected))
                        }
                    })
                    .put("favorite", item.favorite)
                    .put("fileAvailable", copiedFiles.isNotEmpty())
                    .put("fileName", revealFile?.name ?: item.title)
                    .put("format", info.format.ifBlank { revealFile?.extension?.uppercase() ?: "" })
                    .put("width", info.width)
                    .put("height", info.height)
                    .put("fps", info.fps)
                    .put("duration", info.duration)
                    .put("videoCodec", info.videoCodec)
                    .put("audioCodec", info.audioCodec)
                    .put("downloadMs", item.elapsedDownloadMs())
                    .put("canCopyPath", copiedFiles.isNotEmpty())
                    .put("canCopyFile", copiedFiles.isNotEmpty())
                    .put("canExtractAudio", copiedFiles.isNotEmpty() && (info.audioCodec.isNotBlank() || orbItemKind(item) == "audio"))
                    .put("canTranscribe", copiedFiles.isNotEmpty() && (info.audioCodec.isNotBlank() || orbItemKind(item) == "audio"))
                    .put("derivedKind", item.derivedKind)
                    .put("canRedownload", orbCanRedownload(item))
                    .put("operation", item.operation?.json() ?: JSONObject.NULL)
                    .put("canBack", item.vm != null && item.folderTrail.isNotEmpty())
                    .put("canLogin", SourceProtection.isBaidu(item.url) && item.status == "需要登录" || item.detail.contains("登录") || item.detail.contains("验证") || item.detail.contains("Cookie"))
                )
            }
        }
        // The progress key is always present, holding JSON null when no figure could be derived,
        // and batchId joins the batch ids with commas.
        return JSONObject()
            .put("version", 2)
            .put("receiving", receiving)
            .put("busy", running.isNotEmpty())
            .put("canPauseDownloads", running.isNotEmpty())
            .put("canResumeDownloads", paused)
            .put("attention", waiting || failed)
            .put("phase", phase)
            .put("caption", caption)
            .put("message", message)
            .put("batchId", batchIds.joinToString(","))
            .put("totalCount", active.size)
            .put("completedCount", saved)
            .put("activeCount", running.size)
            .put("bytesTotal", total)
            .put("bytesDone", done)
            .put("progress", progress ?: JSONObject.NULL)
            .put("items", jsonItems)
    }

    // Runs up to 40 queued JSON command files from the directory in name order, deleting each one.
    fun consume(core: OrbCore, directory: File, onExit: () -> Unit) {
        // A null listing, for example a missing directory, becomes an empty list. Files are taken
        // in name order, so the writer controls execution order through the file names.
        val files = directory.listFiles().orEmpty()
            .filter { it.isFile && it.extension == "json" }
            .sortedBy { it.name }
            .take(40)
        for (file in files) {
            // Every failure path below either yields null, so the file is deleted and skipped, or
            // leaves the loop without running the command.
            val command = try {
                // The oversized file is handled like malformed JSON: a message is set, and the
                // file is deleted so it is not read again.
                if (file.length() > 100_000L) throw IllegalArgumentException("操作过长")
                JSONObject(file.readText())
            } catch (_: IOException) {
                // A file that vanished between listing and reading is skipped; any other read
                // error ends this pass and leaves the file for a later call.
                if (Files.notExists(file.toPath())) continue else return
            } catch (_: JSONException) {
                core.message = "这次操作没有完成，请再试一次"
                null
            } catch (_: IllegalArgumentException) {
                core.message = "这次操作没有完成，请再试一次"
                null
            } catch (_: SecurityException) {
                core.message = "这次操作没有完成，请再试一次"
                return
            }
            // Deletion happens before dispatch, so a command that throws is not run again on the
            // next pass. If deletion fails, the command is not run.
            try {
                Files.delete(file.toPath())
            } catch (_: IOException) {
                if (Files.notExists(file.toPath())) continue else return
            } catch (_: SecurityException) {
                core.message = "这次操作没有完成，请再试一次"
                return
            }
            // Malformed commands have been deleted by now and are only skipped.
            if (command == null) continue
            try {
                // item is null when no item has the given id; the item commands below then do
                // nothing.
                val item = core.items.firstOrNull { it.id == command.optString("itemId") }
                when (command.optString("command")) {
                    "submit" -> core.submit(command.optString("text"))
                    "prepare" -> core.prepareInput(command.optString("text"))
                    "reveal" -> core.reveal()
                    "copySource" -> item?.let { core.copySource(it) }
                    "revealItem" -> item?.let { core.revealItem(it) }
                    "settings" -> core.updateSettings(command.optJSONObject("values") ?: JSONObject())
                    "candidateAccept" -> core.acceptCandidate(command.optString("candidateId"))
                    "candidateDismiss" -> core.dismissCandidate(command.optString("candidateId"))
                    "receiving" -> core.receiving = command.optBoolean("value", true)
                    "resumeAll" -> {
                        // Copied before retrying because retry may change item states while the
                        // loop is running.
                        val previous = core.items.filter { it.id in core.batchIds && it.status in resumeStates }.toList()
                        previous.forEach { core.retry(it) }
                    }
                    "pauseAll" -> {
                        // Keeps the batch ids before stopping items. The batch is then rebuilt
                        // with only ids whose items still exist and are not pending removal, and
                        // the library is persisted.
                        val affected = core.batchIds.toList()
                        core.items.filter { it.id in affected && it.status in pauseStates }.toList().forEach { core.stop(it) }
                        core.batchIds.clear()
                        core.batchIds.addAll(affected.filter { id -> core.items.any { it.id == id && !it.removalPending } })
                        core.persistLibrary()
                    }
                    "submitClipboard" -> core.submitClipboard()
                    "prepareRelease" -> core.releasePreparation(true)
                    "stop" -> item?.let { core.stop(it) }
                    "retry" -> item?.let { core.retry(it) }
                    "open" -> item?.let { core.open(it) }
                    "folder" -> item?.let { current ->
                        current.parts.getOrNull(command.optInt("index", -1))
                            ?.takeIf { it.isFolder }
                            ?.let { core.folder(current, it) }
                    }
                    "back" -> item?.let { core.folder(it, null) }
                    "select" -> item?.let { current ->
                        current.parts.getOrNull(command.optInt("index", -1))
                            ?.takeUnless { it.isFolder }
                            ?.let { it.selected = command.optBoolean("selected") }
                    }
                    "save" -> item?.let { core.saveSelected(it) }
                    "cancelOperation" -> item?.let { core.cancelOperation(it) }
                    "officialOpen" -> item?.let { core.openOfficial(it) }
                    "ack" -> core.needsAttention = false
                    "quit" -> onExit()
                    "copyFilePath" -> item?.let { core.copyFilePath(it) }
                    "copyFile" -> item?.let { core.copyFile(it) }
                    "extractAudio" -> item?.let { core.extractAudio(it) }
                    "transcribe" -> item?.let { core.transcribe(it) }
                    "browserMedia" -> when (command.optString("kind")) {
                        "file", "image", "video" -> core.submit(command.optString("url"))
                        "pixiv-image", "github-file", "page-video" -> core.submit(command.optString("url"), browserKind = command.optString("kind"))
                    }
                    "favorite" -> item?.let { core.setFavorite(it, command.optBoolean("value")) }
                    "remove" -> item?.let { core.remove(it, command.optString("mode", "record")) }
                    "login" -> item?.let { core.login(it) }
                    "storageInspect" -> core.storageInspect()
                    "storageClear" -> core.storageClear()
                    "accountLogin", "accountRemove", "accountCheck" -> core.accountAction(command.optString("command"), command.optString("platform"))
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it still ends the caller. Any other failure only
                // sets the message, and the loop goes on to the next file.
                throw error
            } catch (_: Exception) {
                core.message = "这次操作没有完成，请再试一次"
            }
        }
    }

    /**
     * These states count as running; they drive busy, the phase, canPause and the items pauseAll
     * stops.
     */
    private val pauseStates = setOf("识别中", "获取中", "排队中")

    /**
     * These states count as paused; they set canResumeDownloads and pick the items resumeAll
     * retries.
     */
    private val resumeStates = setOf("已暂停", "已停止")
}
