/*
 * Extension functions let OrbCore inspect and clear temporary files under the app data directory
 * within its coroutine scope. The storageOperation flag keeps inspect and clear from overlapping:
 * each returns at once while it is set, and finally resets it. Both refresh storage with a
 * snapshot of a fresh inspect.
 */
@file:JvmName("OrbStorageKt")

package com.eldeza.app.orb

import com.eldeza.app.AppContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONObject

/**
 * Parsing storage.toString() builds a new object, so adding busy leaves storage itself unchanged.
 */
fun OrbCore.storageSnapshot(): JSONObject = JSONObject(storage.toString()).put("busy", storageOperation || busy || items.any { it.externalRunning })

fun OrbCore.storageInspect() {
    if (storageOperation) return
    storageOperation = true
    scope.launch {
        try { storage = withContext(Dispatchers.IO) { OrbStorage.snapshot(OrbStorage.inspect(AppContext.dataDir)) } }
        catch (_: Exception) { message = "临时文件暂时无法检查" }
        finally { storageOperation = false }
    }
}

fun OrbCore.storageClear() {
    if (storageOperation) return
    if (busy || items.any { it.externalRunning }) { message = "正在获取内容，完成后再清理临时文件"; return }
    storageOperation = true
    scope.launch {
        try {
            val targets = withContext(Dispatchers.IO) { OrbStorage.inspect(AppContext.dataDir) }
            var deleted = 0
            for ((index, target) in targets.withIndex()) {
                // Stop clearing as soon as a fetch starts.
                if (busy || items.any { it.externalRunning }) break
                if (OrbStorage.delete(target)) deleted += 1
                // Yields after every 32 targets (indices 31, 63, …) so other coroutines can run,
                // including one that starts a fetch, which the check above then sees.
                if (index % 32 == 31) yield()
            }
            storage = withContext(Dispatchers.IO) { OrbStorage.snapshot(OrbStorage.inspect(AppContext.dataDir)) }
            val active = busy || items.any { it.externalRunning }
            message = if (active) "获取已开始，临时文件清理已停止" else "已清理 ${deleted} 项临时文件"
        } catch (_: Exception) {
            message = "部分临时文件正在使用，已保留"
        } finally {
            storageOperation = false
        }
    }
}
