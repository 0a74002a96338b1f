/*
 * Scans free text for the first link that names a GitHub account, a repository or a downloadable
 * file, and classifies it. parse walks the recognized links in order, skips any whose host, first
 * segment or repository name fails the checks, and returns on the first match. isReleaseAsset adds
 * the release-download case.
 */
package com.eldeza.app.data.network

import androidx.compose.runtime.internal.StabilityInferred
import com.talnoro.core.LinkRecognizer

@StabilityInferred(parameters = 0)
object GitHubLinkParser {

    /**
     * First path segments that are site pages rather than accounts; matched after lowercasing, so
     * "Explore" is skipped too.
     */
    private val reserved = setOf(
        "login", "signup", "settings", "features", "marketplace", "explore",
        "topics", "trending", "search", "collections", "orgs", "organizations",
        "pricing", "about", "enterprise", "sponsors", "notifications", "new",
        "issues", "pulls", "codespaces", "security", "site", "contact",
        "readme", "customer-stories", "solutions",
    )

    fun parse(text: String): GitHubLinkType? {
        for (link in LinkRecognizer.links(text)) {
            val segments = link.path
            // A raw-content link needs at least four segments here; its last segment becomes the
            // file name.
            if (link.host == "raw.githubusercontent.com" && segments.size >= 4) {
                return GitHubLinkType.DirectFile(link.url, segments.last())
            }
            if (link.host != "github.com" && link.host != "www.github.com") continue

            val first = segments.firstOrNull() ?: continue
            if (first.lowercase() in reserved) continue
            if (!first.matches(Regex("[A-Za-z0-9-]+"))) continue

            if (segments.size == 1) {
                return GitHubLinkType.Account(first)
            }

            val repo = segments[1].removeSuffix(".git")
            if (!repo.matches(Regex("[A-Za-z0-9_.-]+")) || repo in setOf(".", "..")) continue
            // Since && binds tighter than ||, a release asset matches on its own, while
            // github.com/o/r/raw/main/a.apk matches through five segments with "raw" third.
            if (segments.size >= 5 && segments[2] == "raw" || isReleaseAsset(link.url)) {
                return GitHubLinkType.DirectFile(link.url, segments.last())
            }
            // Anything after owner and repo, joined with slashes, becomes the sub-path; with
            // nothing after, it is null.
            return GitHubLinkType.Repository(first, repo, segments.drop(2).joinToString("/").ifEmpty { null })
        }
        return null
    }

    internal fun isReleaseAsset(url: String): Boolean = LinkRecognizer.links(url).any { link ->
        link.host == "github.com" &&
            link.path.size >= 6 &&
            link.path[2] == "releases" &&
            link.path[3] == "download"
    }
}
