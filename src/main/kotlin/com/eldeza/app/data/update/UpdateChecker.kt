/*
 * Checks for app updates against the GitHub Releases list of the publishing repository.
 * `fetchLatestRelease` downloads the list, drops drafts (and optionally prereleases), and maps
 * each entry to a `Release`. It then keeps the entry whose tag ranks highest by `compareVersions`,
 * not the first one listed. The same comparison decides `Release.isMandatoryFor`, using the
 * minimum version given by a line in the release notes. `currentVersion` supplies the running
 * version to compare against.
 */
package com.eldeza.app.data.update

import com.eldeza.app.data.network.HttpClients
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

/**
 * 新版本检查：读程序发布仓库的 GitHub Releases（`api.github.com/repos/<[REPO]>/releases`），
 * 取最新的一个正式版（或含预发布版）。
 */
object UpdateChecker {
    /** 程序发布所在的 GitHub 仓库。 */
    const val REPO = "eldeza/yunx-desktop"

    /** 打包时未写入版本号（开发运行）时的当前版本。 */
    private const val DEV_VERSION = "1.0.0"

    /** 发布说明里的这一行给出仍可用的最低版本，低于它的版本必须更新：`min-version: 1.2.0`。 */
    private val MIN_VERSION_LINE = Regex("""(?im)^\s*min-version:\s*(\S+)\s*$""")

    /**
     * One downloadable file of a release. The size is 0 when the JSON has no "size" field.
     */
    data class Asset(val name: String, val url: String, val size: Long)

    /**
     * One release. Its tag name is the version that `compareVersions` ranks.
     */
    data class Release(
        val tagName: String,
        val name: String,
        val body: String,
        val htmlUrl: String,
        val prerelease: Boolean,
        val assets: List<Asset>,
    ) {
        /** 发布说明要求的最低版本；没有要求时为 null。 */
        val minVersion: String? get() = MIN_VERSION_LINE.find(body)?.groupValues?.get(1)

        /** [current] 低于这一版要求的最低版本：必须更新，“忽略此版本”不再生效。 */
        fun isMandatoryFor(current: String): Boolean = minVersion?.let { compareVersions(current, it) < 0 } ?: false
    }

    /** 最新的发布（跳过草稿；[includePrerelease] 为 false 时也跳过预发布）；请求失败抛异常。 */
    suspend fun fetchLatestRelease(includePrerelease: Boolean): Release? = withContext(Dispatchers.IO) {
        // Asks for GitHub's JSON media type.
        val request = Request.Builder()
            .url("https://api.github.com/repos/$REPO/releases")
            .header("Accept", "application/vnd.github+json")
            .build()
        // A non-2xx status throws `IllegalStateException` with the code. A missing body becomes an
        // empty string, which the `JSONArray` parse then rejects.
        val text = HttpClients.apiClient().newCall(request).execute().use { resp ->
            check(resp.isSuccessful) { "HTTP ${resp.code}" }
            resp.body?.string().orEmpty()
        }
        val array = JSONArray(text)
        (0 until array.length()).map { array.getJSONObject(it) }
            .filter { !it.optBoolean("draft") && (includePrerelease || !it.optBoolean("prerelease")) }
            .map { o ->
                val assets = o.optJSONArray("assets") ?: JSONArray()
                // `tag_name` is required and `getString` throws when it is missing. The display
                // name falls back to the tag when it is blank.
                Release(
                    tagName = o.getString("tag_name"),
                    name = o.optString("name").ifBlank { o.getString("tag_name") },
                    body = o.optString("body"),
                    htmlUrl = o.optString("html_url"),
                    prerelease = o.optBoolean("prerelease"),
                    assets = (0 until assets.length()).map { assets.getJSONObject(it) }.map {
                        // Missing fields become empty strings and size 0.
                        Asset(it.optString("name"), it.optString("browser_download_url"), it.optLong("size"))
                    },
                )
            }
            .maxWithOrNull { a, b -> compareVersions(a.tagName, b.tagName) }
    }

    /** 正在运行的版本（打包时写入 jar 清单）。 */
    fun currentVersion(): String = UpdateChecker::class.java.`package`?.implementationVersion ?: DEV_VERSION

    /** 比较两个版本号（可带前缀 v；按点分的数字逐段比，预发布后缀 `-beta.1` 低于同号正式版）。 */
    fun compareVersions(a: String, b: String): Int {
        // Splits a version into its numeric parts and its optional prerelease suffix. For example,
        // "v1.2.3-beta.1" gives [1, 2, 3] and "beta.1". A non-numeric part counts as 0.
        fun split(v: String): Pair<List<Int>, String?> {
            val s = v.trim().removePrefix("v").removePrefix("V")
            val main = s.substringBefore('-')
            val pre = s.substringAfter('-', "").ifEmpty { null }
            return main.split('.').map { it.toIntOrNull() ?: 0 } to pre
        }
        val (na, pa) = split(a)
        val (nb, pb) = split(b)
        // Missing parts count as 0, so "1.2" equals "1.2.0". The first differing part decides.
        for (i in 0 until maxOf(na.size, nb.size)) {
            val c = na.getOrElse(i) { 0 }.compareTo(nb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        // With equal numbers, no suffix ranks above any suffix. For example, "1.0.0" is greater
        // than "1.0.0-beta.1".
        return when {
            pa == pb -> 0
            pa == null -> 1
            pb == null -> -1
            else -> comparePre(pa, pb)
        }
    }

    /** 预发布后缀按数字段与文字段逐段比：数字段按数值比，其余按文本比。 */
    private fun comparePre(a: String, b: String): Int {
        // Splits a suffix into alternating digit and non-digit runs. For example, "beta.10" gives
        // "beta." and "10", so beta.10 ranks above beta.2.
        val token = Regex("""\d+|\D+""")
        val xa = token.findAll(a).map { it.value }.toList()
        val xb = token.findAll(b).map { it.value }.toList()
        for (i in 0 until minOf(xa.size, xb.size)) {
            val na = xa[i].toIntOrNull()
            val nb = xb[i].toIntOrNull()
            val c = if (na != null && nb != null) na.compareTo(nb) else xa[i].compareTo(xb[i])
            if (c != 0) return c
        }
        // When every shared token is equal, the suffix with more tokens ranks higher. For example,
        // "rc1" is above "rc".
        return xa.size.compareTo(xb.size)
    }

    /** GitHub 地址加上镜像前缀（空前缀即直连）。 */
    fun mirrorUrl(url: String, prefix: String): String =
        if (prefix.isBlank()) url else prefix.trimEnd('/') + "/" + url
}
