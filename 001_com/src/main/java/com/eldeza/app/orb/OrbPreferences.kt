/*
 * Keeps settings as one JSON object made of defaults overlaid with the values saved in a JSON
 * file. Each change goes through update, which validates it, applies it in memory and rewrites the
 * whole file, while snapshot hands out copies.
 */
package com.eldeza.app.orb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

internal class OrbPreferences(
    private val file: File,
    defaultDirectory: File,
    legacyDefaults: List<File> = emptyList()
) {
    private val value =
        JSONObject()
            .put("autoDownload", false)
            .put("receiving", true)
            .put("saveDirectory", defaultDirectory.absolutePath)
            .put("petMessages", true)
            .put("animations", true)
            .put("rememberLogins", true)
            .put("soundEnabled", true)
            .put("officialBaiduLogin", false)
            .put("showOrb", !File(file.parentFile, "companion-hidden.flag").exists())
            .put("showDock", !File(file.parentFile, "companion-hidden.flag").exists())
            .put("edgeDock", true)
            .put("edgeDockTopmost", false)
            .put("edgeDockProgress", false)

    // Read by every snapshot and bumped by every update, so the window redraws what a change shows.
    private var revision by mutableIntStateOf(0)

    init {
        if (file.isFile) {
            runCatching {
                val saved = JSONObject(file.readText())
                value.keys().asSequence().toList().forEach { key ->
                    if (saved.has(key) && (key != "soundEnabled" || saved.get(key) is Boolean)) {
                        value.put(key, saved.get(key))
                    }
                }
            }
        }
        // A save directory still pointing at a former default is moved to the current default.
        val savedDirectory = File(value.getString("saveDirectory")).absoluteFile.normalize()
        // Paths compare case-insensitively after normalizing, and going through update writes the
        // corrected value back to disk.
        if (legacyDefaults.any { it.absoluteFile.normalize().path.equals(savedDirectory.path, ignoreCase = true) }) {
            update(JSONObject().put("saveDirectory", defaultDirectory.absolutePath))
        }
    }

    /**
     * The string round trip returns an independent copy, so callers cannot change the stored
     * settings.
     */
    fun snapshot(): JSONObject = JSONObject(value.toString()).also { revision }

    fun update(changes: JSONObject) {
        require(!changes.has("soundEnabled") || changes.get("soundEnabled") is Boolean) { "声音设置需要开关值" }
        val directory = if (changes.has("saveDirectory")) {
            // The directory is resolved, created if needed and checked before any key is applied,
            // so a rejected location leaves every setting as it was.
            File(changes.getString("saveDirectory")).canonicalFile.also { directory ->
                require(directory.isAbsolute)
                if (!directory.isDirectory && !directory.mkdirs()) throw IllegalArgumentException("无法使用这个保存位置")
                require(directory.canWrite()) { "这个保存位置不可写" }
                OrbDownloadFolders.prepare(directory)
            }
        } else null
        listOf(
            "autoDownload", "receiving", "petMessages", "animations", "rememberLogins",
            "soundEnabled", "officialBaiduLogin", "showOrb", "showDock", "edgeDock",
            "edgeDockTopmost", "edgeDockProgress"
        ).forEach { key ->
            if (changes.has(key)) value.put(key, changes.getBoolean(key))
        }
        if (directory != null) value.put("saveDirectory", directory.absolutePath)
        revision += 1
        file.parentFile.mkdirs()
        // Moving a finished .tmp file over the target avoids leaving a half-written settings file;
        // a plain replace is the fallback where atomic moves are unsupported.
        val temporary = File(file.parentFile, file.name + ".tmp")
        temporary.writeText(value.toString())
        try {
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
