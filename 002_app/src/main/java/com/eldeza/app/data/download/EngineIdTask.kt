/*
 * Submits one download to the Gopeed engine. It starts the engine under base, pushes the manager's
 * runtime config and makes sure destDir exists, then creates the task and returns the string that
 * createTask yields.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine
import com.eldeza.app.data.prefs.SettingsRepository
import java.io.File
import java.io.IOException

/**
 * Start the Gopeed engine, create the destination directory and submit the BT/P2P/HTTP task.
 */
internal class EngineIdTask(
    private val base: File,
    private val manager: DownloadManager,
    private val destDir: File,
    private val url: String,
    private val isBt: Boolean,
    private val name: String,
    private val headers: Map<String, String>,
    private val isP2P: Boolean,
    private val platform: String,
    private val id: Long,
) {
    suspend operator fun invoke(): String {
        GopeedEngine.start(base)
        manager.syncEngineRuntimeConfig()
        // An IOException is thrown when the directory is missing and mkdirs fails, so no engine
        // task is created for an unusable path.
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw IOException("无法创建目录：$destDir")
        }
        // BT tasks pass an empty name and the resolved tracker list. P2P tasks pass 0 connections
        // instead of the platform's thread count. The local id travels as extra.
        return GopeedEngine.createTask(
            url = url,
            destPath = destDir.absolutePath,
            name = if (isBt) "" else name,
            headers = headers,
            connections = if (isP2P) 0 else manager.threadProvider(platform),
            extra = id.toString(),
            trackers = if (isBt) SettingsRepository().resolvedBtTrackers() else emptyList(),
        )
    }
}
