/*
 * Sorts downloads into fixed category subfolders under a download root, picking the category from
 * the file extension or, for unlisted extensions, from orbFileKind. prepare creates the root and
 * every category folder, and directory calls it, so any folder built through directory, route or
 * relocate exists on disk. route chooses where a new download should be saved, while relocate
 * moves an existing file into its category or the favorites folder, keeping its path below the
 * root minus any leading category folder.
 */
package com.eldeza.app.orb

import java.io.File
import java.nio.file.Files
import kotlin.io.extension
import kotlin.io.nameWithoutExtension

object OrbDownloadFolders {
    val categories = listOf("视频", "图片", "其他文件", "音频", "文案", "已收藏")

    fun prepare(root: File): File {
        require(root.isDirectory || root.mkdirs()) { "无法创建下载文件夹" }
        for (category in categories) {
            val directory = File(root, category)
            require(directory.isDirectory || directory.mkdirs()) { "无法创建分类文件夹" }
        }
        return root
    }

    fun defaultRoot(
        drive: File = File("D:/"),
        downloads: File = File(System.getProperty("user.home"), "Downloads"),
    ): File {
        // If preparing the folder on the drive throws, runCatching swallows it and the Downloads
        // folder is used instead, where a second failure does throw.
        if (drive.isDirectory) runCatching { return prepare(File(drive, "grabug下载")) }
        return prepare(File(downloads, "grabug下载"))
    }

    /**
     * Extension matching ignores case, so "Clip.MP4" goes to the video folder.
     */
    fun category(name: String): String = when (File(name).extension.lowercase()) {
        "mp4", "webm", "mpd", "m3u8", "mkv", "avi", "mov", "flv", "ts", "m4v", "wmv", "mpeg", "mpg",
        "m2ts", -> "视频"
        "mp3", "flac", "m4a", "aac", "wav", "ogg", "opus", "wma", "alac", "aiff" -> "音频"
        "txt", "vtt", "srt", "lrc", "ass" -> "文案"
        else -> if (orbFileKind(name) == "image") "图片" else "其他文件"
    }

    fun directory(root: File, name: String, favorite: Boolean = false): File =
        File(prepare(root), if (favorite) "已收藏" else category(name)).apply { mkdirs() }

    // Folders outside the root or already inside a category are kept; others are moved under the file's category.
    fun route(root: File, directory: String, name: String): String {
        val folder = File(directory.ifBlank { root.absolutePath }).canonicalFile
        val rootFolder = root.canonicalFile
        // Both paths are canonical, so "..", "." and symbolic links are resolved first, and
        // Path.startsWith compares whole name elements, so a sibling folder like rootX is not
        // treated as inside root.
        if (!folder.toPath().startsWith(rootFolder.toPath())) return folder.absolutePath
        val relative = rootFolder.toPath().relativize(folder.toPath())
        // An empty relative path means the root itself, which falls through and is redirected into
        // the category folder.
        if (relative.toString().isNotEmpty() && categories.contains(relative.getName(0).toString())) return folder.absolutePath
        // Example: root/a/b with name x.mp3 becomes the audio folder followed by a/b.
        return File(directory(rootFolder, name), relative.toString()).apply { mkdirs() }.absolutePath
    }

    fun relocate(root: File, source: File, favorite: Boolean = false): File {
        if (!source.isFile) return source
        val rootFolder = root.canonicalFile
        val file = source.canonicalFile
        var relative = file.name
        if (file.toPath().startsWith(rootFolder.toPath())) {
            val path = rootFolder.toPath().relativize(file.toPath())
            // Example: root/<video>/sub/x.mp4 keeps "sub/x.mp4", while a file outside the root
            // keeps only its name.
            relative = if (path.nameCount > 1 && categories.contains(path.getName(0).toString())) {
                path.subpath(1, path.nameCount).toString()
            } else path.toString()
        }
        var target = File(directory(rootFolder, file.name, favorite), relative)
        // A file already at its target is returned unmoved, so the rename loop does not rename it
        // against itself.
        if (target.canonicalFile == file) return file
        target.parentFile.mkdirs()
        val original = target
        var index = 1
        // Append " (n)" to the original name until a free file name is found.
        while (target.exists()) {
            val parent = original.parentFile
            val name = original.nameWithoutExtension
            // removeSuffix drops the dangling dot for files without an extension, so "notes"
            // becomes "notes (1)".
            target = File(parent, "$name (${index++}).${original.extension}".removeSuffix("."))
        }
        Files.move(file.toPath(), target.toPath())
        return target
    }
}
