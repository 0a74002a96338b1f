/*
 * Starts the engine, syncs its runtime config and creates the destination directory, then returns
 * the id that createTask gives the new task.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine
import java.io.File

suspend fun DownloadManager.startViaEngineEngineId(
    base: File, destDir: File, url: String, isMagnet: Boolean,
    name: String, headers: Map<String, String>, platform: String, id: Long,
): String {
    GopeedEngine.start(base)
    syncEngineRuntimeConfig()
    if (!destDir.exists() && !destDir.mkdirs()) throw java.io.IOException("无法创建目录：$destDir")
    // Magnet links get no name and 0 connections.
    return GopeedEngine.createTask(
        url, destDir.absolutePath, if (isMagnet) "" else name,
        headers, if (isMagnet) 0 else threadProvider(platform), id.toString(),
    )
}
