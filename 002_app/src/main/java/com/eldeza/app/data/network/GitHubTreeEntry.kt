/*
 * Holds one tree item's path, type and sha, plus an optional size and update time.
 */
package com.eldeza.app.data.network

data class GitHubTreeEntry(
    val path: String,
    val type: String,
    val sha: String,
    val size: Long?,
    val updatedAt: String? = null,
)
