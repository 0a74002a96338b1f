/*
 * Places downloaded data in the resolved save directory under a name that no existing file there
 * uses. Three routes end there. save moves or copies a finished file. openDestination returns a
 * Destination whose stream writes a hidden temp file, which commit renames into place and abort
 * deletes. commitDirectPart renames a part file and removes its .plan and .done sidecars. Every
 * route picks the final name and moves the file inside claim, which locks this object so that
 * downloads finishing at the same time get different names. A Destination must be opened before
 * writing and then committed or aborted.
 */
package com.eldeza.app.data.download

import com.eldeza.app.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

private const val TAG = "YunX-DL"

/**
 * 把下载结果落到用户的保存目录：同名时自动改名为 `名称 (n).扩展名`，
 * 文件名里的 `/` 表示子目录（整文件夹下载），不会越出保存目录。
 *
 * 先写同目录下的临时文件再原子改名（[openDestination]），半成品不会以最终文件名出现。
 */
object DownloadSaver {

    /** 直写模式的临时文件位置：[partFile] 写在 [destDir] 里，完成后改名为 [finalName]。 */
    class DirectPartLocation(val partFile: File, val destDir: File, val finalName: String)

    /** 边写边存的目标：[open] 取输出流，[commit] 改名为最终文件，[abort] 删除半成品。 */
    class Destination internal constructor(private val temp: File, private val target: File) {
        /** 最终文件路径（[commit] 时如遇同名会再改名）。 */
        var path: String = target.absolutePath
            /**
             * Starts as the target path and is replaced by commit with the name actually claimed,
             * for example a (1).mp4 instead of a.mp4.
             */
            private set
        private var stream: OutputStream? = null

        /**
         * Keeps the stream so commit and abort can close it; on any failure it logs and returns
         * null instead of throwing.
         */
        fun open(): OutputStream? = runCatching {
            temp.parentFile?.mkdirs()
            FileOutputStream(temp).buffered(MERGE_STREAM_BUFFER).also { stream = it }
        }.onFailure { Log.w(TAG, "打开下载目标失败：${it.message}") }.getOrNull()

        fun commit() {
            // Closing flushes the 1 MiB buffer, so the file is complete before it is moved.
            stream?.close()
            // The unique name is chosen at commit time, not at open, so a file that appeared with
            // the same name during the download is not overwritten.
            path = claim(target.parentFile, target.name) { moveFile(temp, it) }.absolutePath
        }

        fun abort() {
            // Each step has its own runCatching, so a failing close still lets the temp file be
            // deleted.
            runCatching { stream?.close() }
            runCatching { temp.delete() }
        }
    }

    private const val MERGE_STREAM_BUFFER = 1024 * 1024

    /** 保存目录设置值（路径或 `file:` URI）对应的目录；为空时用用户主目录下的 Downloads。 */
    fun resolveSaveDir(uri: String): File {
        val raw = uri.trim()
        // An empty or whitespace-only setting falls back to Downloads under the user's home
        // directory.
        if (raw.isEmpty()) return File(System.getProperty("user.home"), "Downloads")
        if (raw.startsWith("file:", ignoreCase = true)) {
            // The return leaves resolveSaveDir directly because runCatching is inline; a malformed
            // file: URI falls through to a plain path.
            runCatching { return File(java.net.URI(raw)) }
        }
        return File(raw)
    }

    /** 把 [source] 移入（[deleteSource] 为 false 时复制到）保存目录，返回最终路径。 */
    fun save(fileName: String, source: File, saveDir: String, deleteSource: Boolean = true): String {
        val target = targetFile(fileName, saveDir)
        target.parentFile?.mkdirs()
        // Inside claim the chosen name does not exist yet, so copyTo, which refuses an existing
        // target by default, does not fail on a name clash.
        val finalFile = claim(target.parentFile, target.name) { if (deleteSource) moveFile(source, it) else source.copyTo(it) }
        Log.i(TAG, "已保存：${finalFile.absolutePath}")
        return finalFile.absolutePath
    }

    /** 在保存目录里开一个先写临时文件、提交时改名的目标；目录不可用时返回 null。 */
    fun openDestination(fileName: String, saveDir: String): Destination? = runCatching {
        val target = targetFile(fileName, saveDir)
        val dir = target.parentFile
        // A false mkdirs is checked again with isDirectory. The return null exits openDestination
        // itself.
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) return null // another download may create it meanwhile
        // The temp file sits in the target directory, so the rename stays on one filesystem. The
        // dot prefix and nanoTime keep concurrent temp files for the same name apart.
        Destination(File(dir, ".${target.name}.${System.nanoTime()}.tmp"), target)
    }.onFailure { Log.w(TAG, "下载目标不可用：${it.message}") }.getOrNull()

    /** 直写完成：把 [part] 改名为 [destDir] 下的 [desiredName]（同名则改名），删掉计划与进度清单。 */
    fun commitDirectPart(part: File, destDir: File, desiredName: String): String {
        destDir.mkdirs()
        val finalFile = claim(destDir, desiredName) { moveFile(part, it) }
        // The sidecar paths come from the part's old path, which is still correct after the move.
        directPlanFile(part).delete()
        directDoneFile(part).delete()
        Log.i(TAG, "直写完成：${finalFile.absolutePath}")
        return finalFile.absolutePath
    }

    /**
     * Sidecars are named by appending a suffix to the part's full path, for example x.part becomes
     * x.part.plan.
     */
    fun directPlanFile(part: File): File = File(part.absolutePath + ".plan")

    fun directDoneFile(part: File): File = File(part.absolutePath + ".done")

    /** 删除直写临时文件及其计划 / 进度清单。 */
    fun deleteDirectPart(path: String) {
        if (path.isBlank()) return
        val part = File(path)
        // Each delete is wrapped on its own, so a missing or locked file does not stop the others.
        listOf(part, directPlanFile(part), directDoneFile(part)).forEach { runCatching { it.delete() } }
    }

    /** [fileName] 在保存目录下的目标文件（含子目录）；越出保存目录的路径只取文件名。 */
    internal fun targetFile(fileName: String, saveDir: String): File {
        val base = resolveSaveDir(saveDir)
        // When sanitize rejects the name, only the last path segment is kept, sanitized, with no
        // subdirectory, and "download" replaces a blank result.
        val safe = DownloadPathPolicy.sanitize(fileName, "download")
            ?: DownloadPathPolicy.SafePath(DownloadPathPolicy.sanitizeName(File(fileName).name).ifBlank { "download" }, "")
        val dir = if (safe.relativeDirectory.isBlank()) base else File(base, safe.relativeDirectory)
        val target = File(dir, safe.fileName)
        // A subdirectory that would lead outside base is dropped and the file goes straight into
        // base.
        return if (dir == base || DownloadPathPolicy.isContained(base, target)) target else File(base, safe.fileName)
    }

    /**
     * 取 [dir] 下不重名的文件并用 [place] 放进去；取名与放入一次只做一个，同时完成的同名下载
     * 各得一个文件（不然两个都取到同一个名字，后放的覆盖先放的，两个任务指着同一个文件）。
     */
    private fun claim(dir: File, name: String, place: (File) -> Unit): File =
        synchronized(this) { uniqueFile(dir, name).also(place) }

    /** [dir] 下不与现有文件重名的文件：`a.mp4` → `a (1).mp4` → `a (2).mp4` … */
    internal fun uniqueFile(dir: File, name: String): File {
        var candidate = File(dir, name)
        if (!candidate.exists()) return candidate
        val dot = name.lastIndexOf('.')
        // dot > 0 treats a leading-dot name as having no extension: .bashrc becomes .bashrc (1),
        // and a.tar.gz becomes a.tar (1).gz.
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var n = 1
        while (candidate.exists()) candidate = File(dir, "$stem (${n++})$ext")
        return candidate
    }

    private fun moveFile(from: File, to: File) {
        try {
            // Files.move without REPLACE_EXISTING does not overwrite; the name claimed just before
            // is free.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (_: Exception) {
            // 跨分区不能原子改名：复制后删除源文件。
            Files.move(from.toPath(), to.toPath())
        }
    }
}
