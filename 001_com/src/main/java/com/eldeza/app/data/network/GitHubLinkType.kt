/*
 * The result of GitHubLinkParser.parse: a repository with an optional sub-path, a file link
 * keeping its full URL and last segment as name, or a bare account.
 */
package com.eldeza.app.data.network

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
sealed class GitHubLinkType {
    @StabilityInferred(parameters = 1)
    data class Repository(val owner: String, val repo: String, val subPath: String?) : GitHubLinkType()

    @StabilityInferred(parameters = 1)
    data class DirectFile(val url: String, val fileName: String) : GitHubLinkType()

    @StabilityInferred(parameters = 1)
    data class Account(val owner: String) : GitHubLinkType()
}
