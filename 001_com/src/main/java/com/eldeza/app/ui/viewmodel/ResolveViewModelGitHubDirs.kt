/*
 * Adds commit dates to a GitHub listing that is already shown. Dates are fetched concurrently for
 * each entry path, matched back to files through their fid, and published only if githubDirToken
 * still equals dirToken.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.network.GitHubCommitDateCache
import com.eldeza.app.data.network.GitHubRepo
import com.eldeza.app.data.network.GitHubTreeEntry
import com.eldeza.app.data.network.model.ShareFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// ── GitHub 目录懒拉取 ────────────────────────────────────────────────────────

// Fetches the last commit time of each entry (at most 8 requests at once) and
// republishes the listing if the directory is still the current one.
internal suspend fun ResolveViewModel.applyGitHubCommitTimes(
    dirToken: Int,
    files: List<ShareFile>,
    entries: List<GitHubTreeEntry>,
    repo: GitHubRepo,
) {
    val sem = Semaphore(8)
    // Keyed by entry path despite its name; the concurrent writers need a thread-safe map.
    val shaToDate = ConcurrentHashMap<String, String>()
    val api = githubApi
    coroutineScope {
        entries.forEach { entry ->
            launch {
                sem.withPermit {
                    // With no githubApi, each entry is skipped, so the map stays empty.
                    GitHubCommitDateCache.get(repo.owner, repo.name, entry.path, api ?: return@withPermit)
                        ?.let { shaToDate[entry.path] = it }
                }
            }
        }
    }
    if (dirToken != githubDirToken) return
    // If nothing was fetched there is nothing to change, so the current state is left as it is.
    if (shaToDate.isEmpty()) return
    val updated = files.map { file ->
        val path = when {
            file.fid.startsWith("github:file:") -> file.fid.removePrefix("github:file:")
            // Code fids hold a sha, so the entry path is found by matching that sha.
            file.fid.startsWith("github:code:") -> entries.firstOrNull {
                it.sha == file.fid.removePrefix("github:code:")
            }?.path
            else -> null
        }
        // Unmatched files keep their old createTime.
        path?.let { shaToDate[it] }?.let { file.copy(createTime = com.eldeza.app.data.network.BaiduApi.isoTime(it)) } ?: file
    }
    setUiState(ResolveUiState.Detail(session!!, updated))
}
