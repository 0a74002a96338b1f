/*
 * Decides how an incoming link should be prepared, builds a hash key for one preparation attempt,
 * and turns expiry query parameters into a deadline. orbPreparationRoute rejects unusable or
 * protected links first. It then tries, in order, fast external platforms, other worker sites
 * whose paths look like videos, short-link hosts, native video hosts and share-drive hosts. Host
 * checks go through matchesDomain, and most of them must also agree with what a parser reports for
 * the URL or the shared text.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.SourceProtection
import com.eldeza.app.data.network.video.VideoLinkParser
import com.eldeza.app.data.network.video.VideoPlatform
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

private val externalFast = listOf("douyin.com", "kuaishou.com", "gifshow.com", "bilibili.com", "b23.tv", "weibo.com", "weibo.cn", "acfun.cn", "xiaohongshu.com", "xhslink.com")
/**
 * All orbWorkerSiteDomains entries except the listed keys, which are handled by the
 * platform-checked lists instead.
 */
private val externalOther = orbWorkerSiteDomains.filterKeys { it !in setOf("douyin", "bilibili", "kuaishou", "xiaohongshu", "weibo", "acfun") }.values.flatten()
private val videoNative = listOf("douyin.com", "kuaishou.com", "chenzhongtech.com", "bilibili.com", "b23.tv", "weibo.com", "weibo.cn", "acfun.cn", "xiaohongshu.com", "xhslink.com", "pixiv.net")
private val shareSafe = listOf("quark.cn", "uc.cn", "baidu.com", "139.com", "10086.cn", "123pan.com", "123pan.cn", "123865.com", "123684.com", "123912.com", "115.com", "115cdn.com", "115rc.com")

/**
 * The NUL separators keep field boundaries apart, so url "ab" with text "c" gives a different key
 * than "a" with "bc". A new generation always gives a new key.
 */
fun orbPreparationKey(input: OrbInput, generation: Long): String =
    orbDigest(input.url + "\u0000" + input.text + "\u0000" + input.intent + "\u0000" + generation)

fun orbDigest(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

fun orbPreparationRoute(input: OrbInput): OrbPreparationRoute? {
    val uri = runCatching { URI(input.url) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase()
    // URLs that carry user credentials get no route.
    if (scheme !in listOf("http", "https") || uri.userInfo != null) return null
    val host = uri.host?.lowercase() ?: return null
    val parsed = VideoLinkParser.parse(input.url)
    // The host must also match the platform the parser found. An unknown platform gives an empty
    // list, so the checks that use platformHosts fail.
    val platformHosts = when (parsed?.platform) {
        VideoPlatform.DOUYIN -> listOf("douyin.com")
        VideoPlatform.KUAISHOU -> listOf("kuaishou.com", "chenzhongtech.com", "gifshow.com")
        VideoPlatform.BILIBILI -> listOf("bilibili.com", "b23.tv")
        VideoPlatform.XHS -> listOf("xiaohongshu.com", "xhslink.com")
        VideoPlatform.WEIBO -> listOf("weibo.com", "weibo.cn")
        VideoPlatform.ACFUN -> listOf("acfun.cn")
        VideoPlatform.PIXIV -> listOf("pixiv.net")
        else -> emptyList()
    }
    // Protected or blocked sources are refused before any route is tried.
    if (SourceProtection.isBaidu(input.url) || SourceProtection.current.blocked(input.url)) return null
    // Paths containing /note/ skip this route. A xiaohongshu.com note can still reach the VIDEO
    // check below.
    if (host.matchesDomain(externalFast) && host.matchesDomain(platformHosts) && uri.path?.contains("/note/") != true) return OrbPreparationRoute.EXTERNAL
    if (host.matchesDomain(externalOther) || orbWorkerSite(input.url) == "xigua") {
        val path = uri.rawPath.orEmpty()
        val query = uri.rawQuery.orEmpty()
        // The pattern is tested against "$path?$query", which always contains '?'. So "/watch"
        // with no query becomes "/watch?" and matches, and "/video/123" or any run of five or more
        // digits also matches.
        val pattern = Regex(
            """/(watch|shorts|live|video|reel|reels|p|tv|share|status|videos|v_show|cover|x/page)(/|[.?])|[?&]v=|/[0-9]{5,}|/(?:BV)[A-Za-z0-9]+""",
            RegexOption.IGNORE_CASE,
        )
        if (pattern.containsMatchIn("$path?$query")) return OrbPreparationRoute.EXTERNAL
    }
    val shortVideoHosts = listOf("youtu.be", "dai.ly", "vm.tiktok.com", "vt.tiktok.com", "fb.watch", "t.co")
    if (host in shortVideoHosts && uri.path?.trim('/')?.isNotBlank() == true) return OrbPreparationRoute.EXTERNAL
    if (host.matchesDomain(videoNative) && host.matchesDomain(platformHosts)) return OrbPreparationRoute.VIDEO
    // The share platform is parsed from the text, not from the URL.
    val shareHosts = when (ShareLinkParser.parse(input.text)?.platform) {
        SharePlatform.QUARK -> listOf("quark.cn")
        SharePlatform.UC -> listOf("uc.cn")
        SharePlatform.BAIDU -> listOf("baidu.com")
        SharePlatform.C139 -> listOf("139.com", "10086.cn")
        SharePlatform.PAN123 -> ShareLinkParser.pan123Domains
        SharePlatform.PAN115 -> listOf("115.com", "115cdn.com", "115rc.com")
        else -> emptyList()
    }
    if (host.matchesDomain(shareSafe) && host.matchesDomain(shareHosts)) return OrbPreparationRoute.SHARE
    val sharePlatform = ShareLinkParser.parse(input.text)?.platform
    val shareUrlHost = ShareLinkParser.urlFrom(input.text)?.let { runCatching { URI(it).host?.lowercase() }.getOrNull() }
    // Lanzou links qualify only when the URL found in the text has the same host as the input URL.
    if (shareUrlHost == host && sharePlatform in setOf(SharePlatform.LANZOU, SharePlatform.ILANZOU)) return OrbPreparationRoute.SHARE
    return null
}

/**
 * Starts from a 20 s budget and shortens it to 15 s before the earliest expiry parameter found in
 * any URL.
 */
fun orbNativePreparationDeadline(urls: List<String>, nano: Long = System.nanoTime(), wall: Long = System.currentTimeMillis()): Long {
    var deadlineMillis = 20_000L
    urls.forEach { url ->
        val query = runCatching { URI(url).rawQuery }.getOrNull().orEmpty()
        query.split('&').forEach { part ->
            val key = part.substringBefore('=').lowercase()
            if (key !in setOf("expires", "expire", "deadline", "x-expires", "x-expire", "e")) return@forEach
            val value = runCatching { URLDecoder.decode(part.substringAfter('=', ""), "UTF-8").toLong() }.getOrNull() ?: return@forEach
            // Expiry values may be given in seconds or in milliseconds.
            val expiryMillis = when (value) {
                in 1_000_000_000L..99_999_999_999L -> value * 1_000
                in 1_000_000_000_000L..99_999_999_999_999L -> value
                else -> return@forEach
            }
            // Example: an expiry 25 s after wall gives 10 s, 60 s after is capped at 20 s, and a
            // past expiry gives 0.
            deadlineMillis = minOf(deadlineMillis, (expiryMillis - wall - 15_000).coerceAtLeast(0))
        }
    }
    // The result is on the System.nanoTime clock, so it should only be compared with nanoTime
    // values.
    return nano + deadlineMillis * 1_000_000
}

/**
 * The leading dot stops "notdouyin.com" from matching "douyin.com".
 */
private fun String.matchesDomain(domains: List<String>): Boolean = domains.any { this == it || endsWith(".$it") }
