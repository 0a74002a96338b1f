package com.eldeza.app.orb

import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The generation is captured before the call so a callback from a superseded run cannot overwrite
 * the operation of a newer run. The update runs on the main dispatcher.
 */
suspend fun OrbCore.runSpeech(file: File, item: OrbItem): File {
    val operationGeneration = item.operationGeneration
    return speech.execute(file, OrbDownloadFolders.directory(content, "speech.txt")) { operation ->
        withContext(Dispatchers.Main) {
            if (item.operationGeneration == operationGeneration) {
                item.operation = operation
            }
        }
    }
}

internal fun orbClearSpeechTemporary(data: File, id: String): Boolean = runCatching {
    // A round trip through UUID accepts only the canonical lowercase, hyphenated form, so the id
    // can hold no separators or "..".
    require(UUID.fromString(id).toString() == id)
    val root = File(data, "speech/tmp").absoluteFile.toPath().normalize()
        .resolve(id)
    // The target must be a direct child of speech/tmp, and its canonical path must stay inside
    // data.
    require(root.parent == File(data, "speech/tmp").absoluteFile.toPath().normalize() &&
        root.toFile().canonicalFile.toPath().startsWith(data.canonicalFile.toPath()))
    // A target that is already absent counts as cleared.
    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return@runCatching true
    var ancestor: Path? = root
    val dataPath = data.absoluteFile.toPath().normalize()
    // Every existing ancestor up to data must be neither a link nor a special file. Any failed
    // check throws, and the call returns false.
    while (ancestor != null && ancestor.startsWith(dataPath)) {
        if (Files.exists(ancestor, LinkOption.NOFOLLOW_LINKS)) {
            val attributes = Files.readAttributes(
                ancestor, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS
            )
            check(!attributes.isOther && !attributes.isSymbolicLink && !Files.isSymbolicLink(ancestor))
        }
        ancestor = ancestor.parent
    }
    val paths = mutableListOf<Path>()
    // The whole tree is validated before anything is deleted. Directories are recorded before
    // their contents.
    Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
        private fun validate(path: Path, attributes: BasicFileAttributes) {
            check(path.startsWith(root) && !attributes.isOther &&
                !attributes.isSymbolicLink && !Files.isSymbolicLink(path))
            paths += path
        }

        override fun preVisitDirectory(
            directory: Path,
            attributes: BasicFileAttributes
        ): FileVisitResult {
            validate(directory, attributes)
            return FileVisitResult.CONTINUE
        }

        override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
            validate(file, attributes)
            return FileVisitResult.CONTINUE
        }
    })
    // Reversing the list deletes children before their parent directories. If a delete fails
    // partway, earlier deletions stay and the result is false.
    paths.asReversed().forEach(Files::deleteIfExists)
    true
}.getOrDefault(false)

internal fun orbClaimSpeechJobDirectory(data: File, id: String): File {
    require(UUID.fromString(id).toString() == id)
    var current = data.absoluteFile.toPath().normalize()
    requireSafeDirectory(current)
    listOf("speech", "jobs").forEach { name ->
        current = current.resolve(name)
        try {
            Files.createDirectory(current)
        } catch (_: FileAlreadyExistsException) {
            // Existing directories are checked without following links below.
        }
        requireSafeDirectory(current)
    }
    current = current.resolve(id)
    // This throws if the id directory already exists, so each job directory can be claimed only
    // once.
    Files.createDirectory(current)
    requireSafeDirectory(current)
    return current.toFile()
}

/**
 * Checks every ancestor up to the filesystem root, not only the final directory.
 */
private fun requireSafeDirectory(path: Path) {
    var current: Path? = path
    while (current != null) {
        val attributes = Files.readAttributes(
            current, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS
        )
        check(attributes.isDirectory && !attributes.isOther &&
            !attributes.isSymbolicLink && !Files.isSymbolicLink(current)) {
            "文字识别目录不是安全的本地文件夹"
        }
        current = current.parent
    }
}
