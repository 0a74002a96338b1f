/*
 * Probes the GitHub mirrors, publishes the results to the shared snapshot, saves the fastest
 * mirror's prefix and the probe time, and always clears the refreshing flag.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.util.Log
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

/** 探测各镜像测速，更新快照并记录最快的镜像。 */
internal suspend fun refreshMirrors() {
    try {
        try {
            val results = coroutineScope {
                GitHubMirror.probeResults()
            }
            GitHubMirror._snapshot.update { GitHubMirror.Snapshot(false, results) }
            // Picks the successful result with the highest speedBps; if none succeeded, null
            // clears the stored fastest mirror.
            val fastest = results.filter { it.ok }.maxByOrNull { it -> it.speedBps!! }
            val repo = SettingsRepository()
            repo.githubMirrorFastest = fastest?.prefix
            repo.githubMirrorProbedAt = System.currentTimeMillis()
            Log.i("YunX-Mirror", "镜像测速：" + results.joinToString { r -> "${r.prefix} ping=${r.pingMs?.let { "${it}ms" } ?: "-"} 速度=${r.speedBps?.let { "${it / 1024}KB/s" } ?: "失败"}" })
        } catch (t: Throwable) {
            Log.w("YunX-Mirror", "镜像测速失败：" + t.message)
            // Keeps the earlier results and sets only the first field to false.
            GitHubMirror._snapshot.update { it.copy(false) }
        }
    } finally {
        // Cleared on success and failure alike, so a later refresh can start.
        GitHubMirror.refreshing.set(false)
    }
}
