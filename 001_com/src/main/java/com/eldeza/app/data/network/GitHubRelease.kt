/*
 * One release, with its tag, optional title and publish time, its assets, and flags defaulting to
 * false.
 */
package com.eldeza.app.data.network

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class GitHubRelease(
    val tagName: String,
    val name: String?,
    val publishedAt: String?,
    val assets: List<GitHubAsset>,
    val prerelease: Boolean = false,
    val draft: Boolean = false,
)
