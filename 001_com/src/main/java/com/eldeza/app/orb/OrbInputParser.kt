/*
 * Extracts http(s) links from shared text and turns each one into an OrbInput, with an intent
 * chosen from the words before the first kept link. Matches are trimmed of trailing punctuation
 * and checked as URIs. When a Douyin post link is present, other links are filtered out. The rest
 * are de-duplicated and capped, and then the preamble picks "audio", "cover", "text" or "all".
 */
package com.eldeza.app.orb

import java.net.URI
import java.util.Locale

object OrbInputParser {
    private val linkPattern = Regex("https?://[^\\s<>\"，。；]+", RegexOption.IGNORE_CASE)
    private val douyinShareHint = Regex(
        "(?:复制[^\\r\\n]{0,30}打开抖音|打开抖音(?:APP)?[，, ]*(?:搜索|查看|观看))",
        RegexOption.IGNORE_CASE,
    )

    fun parse(text: String): List<OrbInput> {
        // Text longer than 65,536 characters yields no inputs at all.
        if (text.length > 64 * 1024) return emptyList()
        val links = linkPattern.findAll(text).mapNotNull { match ->
            val raw = match.value.trimEnd(
                '.', ',', ';', ')', ']', '}',
                '）', '】', '！', '!',
            )
            // A link is dropped if it fails URI parsing, has no host or carries user info. Its
            // match offset is kept for the line check below.
            val uri = runCatching { URI(raw) }.getOrNull()
                ?.takeIf { uri -> uri.host != null && uri.userInfo == null }
                ?: return@mapNotNull null
            Triple(raw, uri, match.range.first)
        }.toList()
        val hasDouyinPost = links.any { (_, uri, _) -> isDouyinVideoUrl(uri) }
        val hasShareHint = hasDouyinPost && douyinShareHint.containsMatchIn(text)
        val urls = links.filter { (_, uri, offset) ->
            // When a Douyin post link is present, other links are kept only if the text
            // has no share hint and the link stands alone on its line.
            !hasDouyinPost || isDouyinVideoUrl(uri) || (!hasShareHint && run {
                val lineStart = text.lastIndexOf('\n', offset - 1) + 1
                val lineEnd = text.indexOf('\n', offset).takeIf { it >= 0 } ?: text.length
                text.substring(lineStart, lineEnd).replace(linkPattern, "").isBlank()
            })
        }.map { it.first }.distinct().take(50)
        val preamble = text.substringBefore(urls.firstOrNull() ?: "\u0000").trim()
            .trimEnd('，', ',', '：', ':').trim()
        val part = when {
            // The whole preamble must match, optionally after 请 and 帮我. For example, "帮我只要音频"
            // gives "audio", but any extra trailing words fall through to "all".
            preamble.matchesRequest("只[要存下].*音频|提取.*(?:音频|声音)|只要声音") -> "audio"
            preamble.matchesRequest("只[要存].*封面") -> "cover"
            preamble.matchesRequest("只[要存].*文案|提取.*文案") -> "text"
            else -> "all"
        }
        return urls.map { url ->
            OrbInput(
                url = url,
                text = if (urls.size == 1) text else url,
                intent = part,
            )
        }
    }

    private fun String.matchesRequest(pattern: String): Boolean =
        Regex("^(?:请\\s*)?(?:帮我\\s*)?(?:$pattern)$").matches(this)

    private fun isDouyinVideoUrl(uri: URI): Boolean {
        val host = uri.host.lowercase(Locale.ROOT)
        return when {
            // Short links qualify only when the trimmed path is one token; for example, "/Ab_1-/"
            // becomes "Ab_1-".
            host == "v.douyin.com" -> (uri.path ?: "").trim('/').matches(Regex("[A-Za-z0-9_-]+"))
            host == "douyin.com" ||
                host == "m.douyin.com" ||
                host == "www.douyin.com" ||
                host == "www.iesdouyin.com" -> (uri.path ?: "")
                .matches(Regex("/(?:share/)?(?:video|note)/[0-9]+/?"))
            else -> false
        }
    }
}
