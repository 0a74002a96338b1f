/*
 * Finds the first http or https URL in free text, strips trailing punctuation from it, and tests
 * it against an ordered list of per-platform regex rules. The first rule whose pattern occurs
 * anywhere in the URL decides the platform, kind and captured id of the returned
 * DetectedVideoLink. Rules of kind "short" yield an empty id and isShortLink true, and the rules
 * list is fixed, so parse keeps no state between calls.
 */
package com.eldeza.app.data.network.video

/** Detects supported video/post share links in free text (共享文本 / 粘贴链接). */
object VideoLinkParser {

    /**
     * Needs an explicit scheme and runs to the next whitespace, so punctuation written straight
     * after a link in shared text ends up inside the match.
     */
    private val urlRegex = Regex("""https?://[^\s]+""")
    private const val TRAILING = "。，,；;)]}\"'、！？…"

    /**
     * Only kind "short" is treated specially by parse; every other kind string is copied into the
     * result unchanged.
     */
    private data class Rule(val platform: VideoPlatform, val kind: String, val regex: Regex)

    // Order matters: the first matching rule wins.
    private val rules = listOf(
        // Douyin
        Rule(VideoPlatform.DOUYIN, "short", Regex("""v\.douyin\.com/[A-Za-z0-9_\-]+""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.DOUYIN, "short", Regex("""jx\.douyin\.com/[A-Za-z0-9_\-]+""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.DOUYIN, "video", Regex("""(?:www\.)?douyin\.com/(video|note)/(\d{10,})""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.DOUYIN, "video", Regex("""douyin\.com/[^\s]*[?&]modal_id=(\d{10,})""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.DOUYIN, "video", Regex("""iesdouyin\.com/share/(?:slides|video|note)/(\d{10,})""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.DOUYIN, "video", Regex("""m\.douyin\.com/share/(?:slides|video|note)/(\d{10,})""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.DOUYIN, "video", Regex("""jingxuan\.douyin\.com/m/(?:slides|video|note)/(\d{10,})""", RegexOption.IGNORE_CASE)),

        // Xiaohongshu
        Rule(VideoPlatform.XHS, "short", Regex("""xhslink\.(?:com|cn)/[A-Za-z0-9._?%&+=/#@\-]+""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.XHS, "note", Regex("""xiaohongshu\.com/(?:explore|discovery/item|discovery)/([0-9a-zA-Z]{10,})""", RegexOption.IGNORE_CASE)),

        // Kuaishou
        Rule(VideoPlatform.KUAISHOU, "short", Regex("""v\.kuaishou\.com/[A-Za-z\d._?%&+\-=/#]+""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.KUAISHOU, "photo", Regex("""(?:www\.)?kuaishou\.com/(?:short-video|fw/photo|fw/long-video)/([A-Za-z\d]+)""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.KUAISHOU, "photo", Regex("""(?:www\.)?kuaishou\.com/f/([A-Za-z\d]+)""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.KUAISHOU, "photo", Regex("""(?:v\.m\.)?chenzhongtech\.com/fw/(?:photo|long-video)/([A-Za-z\d]+)""", RegexOption.IGNORE_CASE)),

        // Weibo
        Rule(VideoPlatform.WEIBO, "tv", Regex("""weibo\.com/tv/show/\d{4}:\d+\?mid=(\d+)""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.WEIBO, "fid", Regex("""video\.weibo\.com/show\?fid=(\d+:\d+)""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.WEIBO, "status", Regex("""weibo\.cn/(?:status|statuses|detail)/([0-9a-zA-Z]+)""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.WEIBO, "status", Regex("""weibo\.com/\d+/([0-9a-zA-Z]{6,})""", RegexOption.IGNORE_CASE)),

        // AcFun
        Rule(VideoPlatform.ACFUN, "ac", Regex("""acfun\.cn/.*(?:ac=|/ac)(\d+)""", RegexOption.IGNORE_CASE)),

        // Bilibili
        Rule(VideoPlatform.BILIBILI, "short", Regex("""b23\.tv/[A-Za-z\d]+""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.BILIBILI, "short", Regex("""bili2233\.cn/[A-Za-z\d]+""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.BILIBILI, "video", Regex("""bilibili\.com/video/(BV[0-9a-zA-Z]{10}|av\d+)""", RegexOption.IGNORE_CASE)),

        // Pixiv
        Rule(VideoPlatform.PIXIV, "artwork", Regex("""pixiv\.net/(?:[a-z]{2}/)?artworks/(\d+)""", RegexOption.IGNORE_CASE)),
        Rule(VideoPlatform.PIXIV, "artwork", Regex("""pixiv\.net/member_illust\.php\?[^\s]*illust_id=(\d+)""", RegexOption.IGNORE_CASE)),
    )

    fun parse(text: String): DetectedVideoLink? {
        // Only the first URL is examined, and text holding a bare domain with no scheme returns
        // null.
        val match = urlRegex.find(text.trim()) ?: return null
        val raw = match.value.trimEnd { it in TRAILING }
        for (rule in rules) {
            // Uses find rather than a full match, so a pattern can hit a host or path fragment
            // anywhere inside the URL, including its query string.
            val m = rule.regex.find(raw) ?: continue
            // Takes the last non-blank capture group: for "douyin.com/video/1234567890" the groups
            // are "video" and "1234567890", so the id is "1234567890"; rules with no groups give
            // an empty string.
            val captured = m.groupValues.drop(1).lastOrNull { it.isNotBlank() } ?: ""
            val isShort = rule.kind == "short"
            return DetectedVideoLink(
                platform = rule.platform,
                kind = if (isShort) "short" else rule.kind,
                videoId = if (isShort) "" else captured,
                shareUrl = if (raw.startsWith("http")) raw else "https://$raw",
                isShortLink = isShort,
            )
        }
        // A URL was found in the text but no rule matched it.
        return null
    }

    /**
     * Runs the full parse and discards the result.
     */
    fun looksLikeVideoLink(text: String): Boolean = parse(text) != null
}
