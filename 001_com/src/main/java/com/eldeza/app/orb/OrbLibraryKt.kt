/*
 * Decides which files on disk belong to a library item and what can be done with it, and builds
 * the JSON that records where an item came from. orbExistingFiles keeps only the item paths that
 * orbRegularFile accepts. orbActionFiles then drops an old text sidecar, and orbMainFile and
 * orbOpenTarget choose from what is left. A caller may pass one shared set of checked directories
 * through these calls, so that each ancestor directory is read only once.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.ShareLinkParser
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale

// ─── 纯逻辑函数（无 Compose/UI 依赖）──────────────────────────

fun orbRegularFile(file: File, checkedDirectories: MutableSet<Path>? = null): Boolean = runCatching {
    val root = file.absoluteFile.toPath().normalize()
    val attrs = Files.readAttributes(root, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    // The file itself must be a plain regular file that is not a symbolic link, because the
    // attributes are read without following links.
    if (!attrs.isRegularFile || attrs.isOther || attrs.isSymbolicLink) return false
    var parent = root.parent
    // The walk up the tree stops at the first ancestor already in the shared set, so later calls
    // that pass the same set do not read that directory again.
    while (parent != null && checkedDirectories?.contains(parent) != true) {
        val directoryAttrs = Files.readAttributes(parent, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        if (directoryAttrs.isOther || directoryAttrs.isSymbolicLink || Files.isSymbolicLink(parent)) return false
        checkedDirectories?.add(parent)
        parent = parent.parent
    }
    true
}.getOrDefault(false)

fun orbExistingFiles(item: OrbItem, checkedDirectories: MutableSet<Path>? = null): List<File> =
    item.paths.map(::File).filter { orbRegularFile(it, checkedDirectories) }
        .distinctBy { it.absolutePath.lowercase(Locale.ROOT) }

fun orbActionFiles(item: OrbItem, checkedDirectories: MutableSet<Path>? = null): List<File> {
    val files = orbExistingFiles(item, checkedDirectories)
    // Only non-derived items with the "all" intent and a video, audio or image kind can have the
    // old sidecar removed.
    if (item.intent != "all" || item.derivedKind.isNotBlank() || orbItemKind(item) !in setOf("video", "audio", "image")) return files
    if (ShareLinkParser.parse(item.input) != null || (item.selectionRecipe?.optJSONArray("files")?.length() ?: 0) > 0) return files
    // For example, title "a/b" with id "abcdef99" gives the sidecar name "a_b-abcdef.txt".
    val title = item.title.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").take(70).ifBlank { "文案" }
    val legacySidecar = "$title-${item.id.take(6)}.txt"
    return files.filterNot { it.name.equals(legacySidecar, ignoreCase = true) }
}

fun orbMainFile(item: OrbItem): File? {
    val files = orbActionFiles(item)
    // A non-text file is preferred, and the first file is used only when every file is text.
    return files.firstOrNull { orbFileKind(it.name) != "text" } ?: files.firstOrNull()
}

/**
 * The fingerprint changes whenever any path, size or modification time changes, and NUL separates
 * the entries.
 */
fun orbFingerprint(files: List<File>): String = orbDigest(files.joinToString("\u0000") { file ->
    "${file.absolutePath}:${file.length()}:${file.lastModified()}"
})

fun orbCanRedownload(item: OrbItem): Boolean {
    val source = if (item.derivedKind.isNotBlank()) {
        // A derived item can be downloaded again only if it is of kind audio or transcribe and its
        // origin has a url.
        if (item.derivedKind !in setOf("audio", "transcribe")) return false
        item.derivedOrigin?.optString("url") ?: return false
    } else {
        item.url
    }
    return source.startsWith("http://") || source.startsWith("https://")
}

fun orbCanAudio(item: OrbItem): Boolean =
    orbMainFile(item) != null && (item.mediaInfo.audioCodec.isNotBlank() || item.contentKind == "audio")

fun orbCaptureSelection(item: OrbItem, selected: List<OrbPart>): JSONObject {
    val files = JSONArray()
    val media = JSONArray()
    selected.forEach { part ->
        part.file?.let { file -> files.put(JSONObject()
            .put("id", file.fid)
            .put("name", file.fname)
            .put("parent", file.pdirFid)
            .put("size", file.fsize)) }
        part.media?.let { item2 -> media.put(JSONObject()
            .put("index", item.parts.indexOf(part))
            .put("name", item2.fileName)
            .put("kind", item2.kind.name)) }
    }
    return JSONObject()
        .put("folders", JSONArray(item.folderTrail.map(OrbFolderHint::json)))
        .put("files", files)
        .put("media", media)
}

fun orbOrigin(item: OrbItem): JSONObject = JSONObject()
    .put("url", item.url)
    .put("input", item.input)
    .put("intent", item.intent)
    .put("selection", item.selectionRecipe ?: JSONObject.NULL)

fun orbRestoreFolderHints(values: JSONArray?): List<OrbFolderHint> = buildList {
    // A null array gives an empty list.
    for (index in 0 until(values?.length() ?: 0)) {
        values?.optJSONObject(index)?.let { hint -> add(OrbFolderHint(hint.optString("id"), hint.optString("name"))) }
    }
}

fun orbOpenTarget(item: OrbItem): File? = orbMainFile(item)
    ?: orbSavedTargets(item).singleOrNull()?.takeIf(File::isDirectory)

fun orbLibraryWindow(items: List<OrbItem>, ordinaryLimit: Int): List<OrbItem> {
    var ordinaryCount = 0
    // Favorites never use up the limit, because the short-circuit skips the counter for them. With
    // a limit of 2, the items [plain, fav, plain, plain] keep the first three.
    return items.filter { item -> item.favorite || ordinaryCount++ < ordinaryLimit }
}
