/*
 * Repository metadata, including fork parentage and default branch.
 */
package com.eldeza.app.data.network

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class GitHubRepo(
    val name: String,
    val fullName: String,
    val description: String?,
    val fork: Boolean,
    val parentFullName: String?,
    val defaultBranch: String,
    val language: String? = null,
    val updatedAt: String? = null,
    val pushedAt: String? = null,
) {
    /**
     * The text before the first slash, so "octo/app" gives "octo"; "app" or "/app" give all of
     * fullName, since -1 or 0 fails it > 0.
     */
    val owner: String get() = fullName.indexOf('/').let { if (it > 0) fullName.substring(0, it) else fullName }
}
