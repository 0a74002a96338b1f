/*
 * Turns a detected Douyin link into a VideoParseResult that lists downloadable images or one
 * video, with the title, author and cover. parse first runs a headless WebView on the douyin.com
 * work page, with an XHR hook injected and an extraction script run once the page is ready; any
 * usable payload goes straight to buildFromWebView. When that yields null, it fetches the
 * iesdouyin share page with a ttwid cookie, reads window._ROUTER_DATA, and builds media from the
 * first item's images or video. For the video, it range-probes the play endpoint at several
 * ratios. The ttwid lives in one volatile field shared by every call: it is registered on first
 * need and replaced once when the share page gives an UNKNOWN error. The optXxxAny extensions at
 * the end let each field lookup accept both snake_case and camelCase keys.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.download.DownloadPathPolicy
import com.eldeza.app.util.DiagnosticLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// 抖音单作品解析器。
//
// 策略：先用无头 WebView 打开作品页抽取直链；拿不到再走 iesdouyin 分享页的 `window._ROUTER_DATA`
// （UNKNOWN 错误时刷新 ttwid 重试一次）。
// 分享页链路的视频改用 `/aweme/v1/play/?ratio=...` 逐档探测（1080p/720p/540p/360p），取体积最大的一档；
// 图文逐张取原图地址，首张作封面。
object DouyinParser : VideoParser {

    override val platform: VideoPlatform = VideoPlatform.DOUYIN

    private const val TTWID_REGISTER_URL = "https://ttwid.bytedance.com/ttwid/union/register/"
    private const val IESDOUYIN_REFERER = "https://www.iesdouyin.com/"
    /**
     * probePlay tries every ratio and keeps a later one only if it is strictly larger, so this
     * order only matters on ties: on equal sizes the earlier, higher ratio wins.
     */
    private val PLAY_RATIOS = listOf("1080p", "720p", "540p", "360p")
    /**
     * Captures the segment after an optional share/, e.g. ".../share/note/123/" gives "note"; only
     * "note" changes the page path, so "slides" and "video" both map to video pages.
     */
    private val TYPE_REGEX = Regex("/(?:share/)?(video|note|slides)/")
    /**
     * Takes the value up to the next & or whitespace, e.g. "...?video_id=abc&ratio=720p" gives
     * "abc".
     */
    private val VIDEO_ID_REGEX = Regex("[?&]video_id=([^&\\s]+)")
    /**
     * Reads the total after the last slash of a Content-Range value, e.g. "bytes 0-1/5242880"
     * gives 5242880; a "*" total does not match.
     */
    private val CONTENT_RANGE_TOTAL_REGEX = Regex("/(\\d+)\\s*$")

    /**
     * Shared by all parse calls; null until the first registration, and cleared again by
     * renewTtwid.
     */
    @Volatile
    private var cachedTtwid: String? = null

    override suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult {
        // 首选：无头 WebView 渲染作品页抽取直链（详见 fetchViaWebView）。
        val webview = fetchViaWebView(link)
        // On a WebView payload, neither the share page nor ttwid registration is touched; the
        // share-page path runs only when fetchViaWebView returns null.
        if (webview != null) return buildFromWebView(link, webview)

        // 兜底：分享页 window._ROUTER_DATA。
        val shareUrl = buildShareUrl(link)
        // Throws VideoParseException when both attempts fail, so parse ends here without a result.
        val data = fetchWorkData(link, shareUrl, cookie)
        // On this path the share page URL is the Referer sent with every media download.
        val mediaHeaders = buildMediaHeaders(shareUrl)

        val title = data.optStringAny("desc")
        val media = mutableListOf<VideoMedia>()
        var cover = ""

        // A non-empty images array makes this an image post even if a video object is also
        // present; an empty array falls through to the video branch.
        val images = data.optArrayAny("images")
        val video = data.optObjectAny("video")
        if (images != null && images.length() > 0) {
            for (i in 0 until images.length()) {
                // Entries that are not objects or have no non-blank URL are skipped, but i still
                // advances, so file names can jump, e.g. _1 then _3.
                val image = images.optJSONObject(i) ?: continue
                val url = firstUrl(image) ?: continue
                // The first usable image becomes the cover.
                if (cover.isBlank()) cover = url
                media += VideoMedia(
                    url = url,
                    kind = VideoMediaKind.IMAGE,
                    fileName = imageFileName(link.id, title, i + 1),
                    headers = mediaHeaders,
                    quality = "原图"
                )
            }
        } else if (video != null) {
            // A null here leaves medias empty and the cover blank; the result is still returned
            // rather than thrown.
            val resolved = resolveVideo(video, mediaHeaders)
            if (resolved != null) {
                // The cover is taken only once a video URL was resolved.
                cover = firstUrl(video.optObjectAny("cover")).orEmpty()
                media += VideoMedia(
                    url = resolved.url,
                    kind = VideoMediaKind.VIDEO,
                    fileName = videoFileName(link.id, title),
                    size = resolved.size,
                    headers = resolved.headers
                )
            }
        }

        val author = data.optObjectAny("author")
        // optLongAny returns 0 when neither create_time nor createTime is present.
        return VideoParseResult(
            platform = platform,
            title = title,
            author = author?.optStringAny("nickname").orEmpty(),
            avatar = firstUrl(author?.optObjectAny("avatar_thumb", "avatar_medium")).orEmpty(),
            cover = cover,
            timestampSeconds = data.optLongAny("create_time", "createTime"),
            url = link.url,
            medias = media
        )
    }

    /* ---- 后端：分享页 window._ROUTER_DATA ---- */

    private suspend fun fetchWorkData(link: DetectedVideoLink, shareUrl: String, cookie: String): JSONObject {
        // 首次用缓存的 ttwid；出现 UNKNOWN 错误时刷新 ttwid 再拉一次分享页，其余错误直接抛出。
        for (attempt in 0..1) {
            // ensureTtwid and renewTtwid run outside the try, so a failed registration propagates
            // at once and is never retried here.
            val ttwid = if (attempt == 0) ensureTtwid() else renewTtwid()
            // The caller's cookie goes after ttwid, e.g. cookie "sid=1" gives "ttwid=T; sid=1".
            val cookieHeader = if (cookie.isBlank()) "ttwid=$ttwid" else "ttwid=$ttwid; $cookie"
            try {
                val html = VideoHttp.getText(
                    url = shareUrl,
                    headers = mapOf(
                        "User-Agent" to "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
                        "Referer" to IESDOUYIN_REFERER,
                        "Cookie" to cookieHeader
                    ),
                    pageDescription = "抖音分享页"
                )
                // A missing router block is classed UNKNOWN on purpose, so it earns one retry with
                // a fresh ttwid.
                val routerJson = VideoHttp.extractInlineJson(html, "window._ROUTER_DATA")
                    ?: throw VideoParseException(
                        VideoParseErrorKind.UNKNOWN,
                        "抖音分享页里没有 window._ROUTER_DATA（作品可能已删除或页面改版）"
                    )
                // extractVideoData throws only UNKNOWN errors, so these also trigger the retry.
                return extractVideoData(routerJson, link.id)
            } catch (error: VideoParseException) {
                // Any other kind is rethrown on the first attempt; on the second attempt every
                // error is rethrown as it is.
                if (error.kind != VideoParseErrorKind.UNKNOWN || attempt == 1) throw error
            }
        }
        // Not reached in practice, since the second attempt always returns or rethrows; it gives
        // the function a final JSONObject-typed expression.
        throw VideoParseException(VideoParseErrorKind.UNKNOWN, "抖音解析失败")
    }

    // ---- 首选：无头 WebView ----
    //
    // 打开作品页，页面加载前注入 XHR 钩子截下页面自己请求的 aweme detail 响应，
    // 就绪后用 EXTRACT_JS 从 SSR 数据、钩子详情或 DOM 里抽取图片/动图/视频直链。
    // 返回 null 表示 WebView 侧没拿到可用数据，调用方走分享页兜底。
    private suspend fun fetchViaWebView(link: DetectedVideoLink): WebPayload? {
        // The same id is used for both page types; only the path segment changes.
        val url = "https://www.douyin.com/${pathType(link)}/${link.id}"
        // The hook goes in initialScripts so it is in place before the page's own requests; a null
        // from loadAndExtract ends the WebView path at once.
        val extractJson = HeadlessWebView.loadAndExtract(
            url = url,
            userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
            readyJs = readyCheckJs(),
            extractJs = EXTRACT_JS,
            maxWaitMs = 40_000L,
            initialScripts = listOf(XHR_DETAIL_HOOK_JS)
        ) ?: return null

        // Output that is not a JSON object also means null, and the caller falls back to the share
        // page.
        val data = runCatching { JSONObject(extractJson) }.getOrNull() ?: return null
        // The script returns {error} when it throws; org.json's optString gives "null" for a JSON
        // null, which is why that string counts as absent here and below.
        data.optString("error").takeIf { it.isNotBlank() && it != "null" }?.let {
            DiagnosticLog.warn("network", "douyin_webview_extract_failed", it)
            return null
        }

        // Image blanks are dropped, but motions are kept unfiltered so index i still pairs with
        // images[i]; the script never pushes an empty image URL, so dropping blanks does not shift
        // the pairing.
        val images = data.optJSONArray("images")?.toStringList().orEmpty()
        val motions = data.optJSONArray("motions")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }.orEmpty()
        // This diagnostic line is logged at warn level for every WebView result, whether it
        // succeeds or not.
        DiagnosticLog.warn(
            "network", "douyin_webview_media",
            "src=${data.optString("src")} images=${images.size} motions=${data.optString("motionCount")} " +
                "ssr=${data.optString("ssr")} imgKeys=${data.optString("imgKeys")} " +
                "videoKeys=${data.optString("videoKeys")}"
        )
        // A missing or JSON-null video becomes "".
        val video = data.optString("video").takeIf { it.isNotBlank() && it != "null" }.orEmpty()
        // At least one of images or video must be present; otherwise the share page is tried.
        if (images.isEmpty() && video.isBlank()) {
            DiagnosticLog.warn("network", "douyin_webview_no_media", "页面没有给出可用的图/视频直链")
            return null
        }
        return WebPayload(
            title = data.optString("title").takeIf { it != "null" }.orEmpty(),
            author = data.optString("author").takeIf { it != "null" }.orEmpty(),
            images = images,
            video = video,
            cover = data.optString("cover").takeIf { it != "null" }.orEmpty(),
            motions = motions
        )
    }

    /**
     * Blank entries are dropped, so the list can be shorter than the array.
     */
    private fun JSONArray.toStringList(): List<String> =
        (0 until length()).mapNotNull { optString(it).takeIf(String::isNotBlank) }

    private fun buildFromWebView(link: DetectedVideoLink, payload: WebPayload): VideoParseResult {
        // WebView-derived URLs are downloaded with the douyin.com site as Referer.
        val mediaHeaders = buildMediaHeaders("https://www.douyin.com/")
        // The sanitized title is used, cut to 80 characters, or douyin_<id> when blank.
        val base = safeTitle(payload.title, "douyin_${link.id}")
        val media = mutableListOf<VideoMedia>()
        // Images take precedence over a video URL when both came back.
        if (payload.images.isNotEmpty()) {
            payload.images.forEachIndexed { index, url ->
                // 动图位统一用 .jpg 命名并带上对应的短视频直链；静图按 URL 里的格式取后缀。
                val motionUrl = payload.motions.getOrNull(index).orEmpty()
                // A non-blank paired motion URL marks this slot as a motion image; motions shorter
                // than images simply leave the later slots static.
                val isMotion = motionUrl.isNotBlank()
                media += VideoMedia(
                    url = url,
                    kind = VideoMediaKind.IMAGE,
                    fileName = "${base}_${index + 1}${if (isMotion) ".jpg" else imageExtension(url)}",
                    headers = mediaHeaders,
                    quality = if (isMotion) "动图" else "",
                    motionUrl = motionUrl
                )
            }
        } else {
            // The video is non-blank here, because fetchViaWebView returns null when both images
            // and video are empty; no size is known on this path.
            media += VideoMedia(
                url = payload.video,
                kind = VideoMediaKind.VIDEO,
                fileName = "$base.mp4",
                headers = mediaHeaders
            )
        }
        // The cover falls back to the first image; avatar and timestamp are not passed on this
        // path.
        return VideoParseResult(
            platform = platform,
            title = payload.title,
            author = payload.author,
            cover = payload.cover.ifBlank { payload.images.firstOrNull().orEmpty() },
            url = link.url,
            medias = media
        )
    }

    /**
     * This is a substring test anywhere in the URL, query included; ".webp" is checked first, so a
     * URL containing both markers gets ".webp".
     */
    private fun imageExtension(url: String): String = when {
        ".webp" in url -> ".webp"
        ".png" in url -> ".png"
        else -> ".jpg"
    }

    // 就绪判定：钩子已存下 detail 响应文本，或页面里已出现作品图（douyinpic.com + aweme_images）。
    private fun readyCheckJs() = """
        (function () {
          var raw = window.__yunxAwemeDetail;
          if (typeof raw === 'string' && raw.length > 0) return 'true';
          var imgs = document.querySelectorAll('img');
          for (var i = 0; i < imgs.length; i++) { if (isWorkImage(imgs[i].src || '')) return 'true'; }
          return 'false';
          function isWorkImage(s) {
            if (!s || s.indexOf('douyinpic.com') < 0) return false;
            if (s.indexOf('WEBPC_RELATED') >= 0) return false;
            return s.indexOf('biz_tag=aweme_images') >= 0 || s.indexOf('tplv-dy-aweme-images') >= 0;
          }
        })()
        """.trimIndent()

    // 链接里是 note 就走图文页路径，其余一律按视频页。
    private fun pathType(link: DetectedVideoLink): String =
        if (TYPE_REGEX.find(link.url)?.groupValues?.getOrNull(1) == "note") "note" else "video"

    /* ---- 共用工具 ---- */

    private fun buildShareUrl(link: DetectedVideoLink): String =
        "https://www.iesdouyin.com/share/${pathType(link)}/${link.id}/"

    /**
     * expectedId is only echoed into the error text; the returned item is not checked against it.
     */
    private fun extractVideoData(routerJson: String, expectedId: String): JSONObject {
        val root = try {
            JSONObject(routerJson)
        } catch (e: Exception) {
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "window._ROUTER_DATA 不是合法 JSON", e)
        }
        val loaderData = root.optJSONObject("loaderData")
            ?: throw VideoParseException(VideoParseErrorKind.UNKNOWN, "window._ROUTER_DATA 里没有 loaderData")
        // The video page entry is tried before the note page entry.
        val page = loaderData.optJSONObject("video_(id)/page")
            ?: loaderData.optJSONObject("note_(id)/page")
            ?: throw VideoParseException(
                VideoParseErrorKind.UNKNOWN,
                "window._ROUTER_DATA 里既没有 video_(id)/page 也没有 note_(id)/page"
            )
        val videoInfoRes = page.optObjectAny("videoInfoRes", "video_info_res")
        val itemList = videoInfoRes?.let { it.optArrayAny("item_list", "itemList") }
        // The first entry of item_list is the result; an empty or missing list falls through to
        // the diagnostic error.
        itemList?.optJSONObject(0)?.let { return it }

        // 拿不到作品时就地带出诊断字段，单凭一条报错就能看出是哪种情况。
        val echoedId = page.optStringAny("itemId", "item_id")
        // Example text: "videoInfoRes=存在, item_list=长度 0, itemId=缺失, 请求id=123, isSpider=false".
        val detail = buildString {
            append("videoInfoRes=").append(if (videoInfoRes == null) "缺失" else "存在")
            append(", item_list=").append(if (itemList == null) "缺失" else "长度 ${itemList.length()}")
            append(", itemId=").append(echoedId.ifBlank { "缺失" })
            append(", 请求id=").append(expectedId)
            append(", isSpider=").append(page.optBoolean("isSpider"))
        }
        // Kept as UNKNOWN, so fetchWorkData retries once with a renewed ttwid before giving up.
        throw VideoParseException(
            VideoParseErrorKind.UNKNOWN,
            "抖音没有返回该作品的数据（作品可能已删除或不可见，也可能被风控拦截）[$detail]"
        )
    }

    // 先用 play_addr 的 uri / video_id 逐档探测 `aweme.snssdk.com/aweme/v1/play/?ratio=...`，取体积最大的一档；
    // 探测不到再把 play_addr 首个地址里的 playwm 换成 play 作保底。
    private suspend fun resolveVideo(video: JSONObject, mediaHeaders: Map<String, String>): ResolvedMedia? {
        // Both key spellings are accepted; a missing play_addr leaves no token and no fallback, so
        // the result is null.
        val playAddr = video.optObjectAny("play_addr", "playAddr")
        val token = extractPlayToken(playAddr)
        if (token != null) {
            val probed = probePlay(token, mediaHeaders)
            if (probed != null) return probed
        }
        val fallbackUrl = firstUrl(playAddr) ?: return null
        // Size -1 marks an unknown size; every "playwm" substring is replaced, e.g.
        // ".../playwm/?video_id=x" becomes ".../play/?video_id=x".
        return ResolvedMedia(fallbackUrl.replace("playwm", "play"), -1L, mediaHeaders)
    }

    private fun extractPlayToken(playAddr: JSONObject?): String? {
        // A non-blank uri wins; otherwise the first url_list entry carrying a non-blank video_id
        // supplies the token.
        return playAddr?.optStringAny("uri").orEmpty()
            .takeIf { it.isNotBlank() }
            ?: run {
                playAddr ?: return null
                val urlList = playAddr.optArrayAny("url_list", "urlList") ?: return null
                for (i in 0 until urlList.length()) {
                    val url = urlList.optString(i)
                    VIDEO_ID_REGEX.find(url)?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }?.let { return it }
                }
                null
            }
    }

    /**
     * Makes up to four sequential requests, each asking only for bytes 0-1, so the size comes from
     * headers rather than from the body.
     */
    private suspend fun probePlay(videoId: String, mediaHeaders: Map<String, String>): ResolvedMedia? {
        var best: ResolvedMedia? = null
        for (ratio in PLAY_RATIOS) {
            val url = "https://aweme.snssdk.com/aweme/v1/play/?video_id=$videoId&ratio=$ratio"
            val response = try {
                VideoHttp.request(
                    url = url,
                    headers = mediaHeaders + ("Range" to "bytes=0-1")
                )
            } catch (_: VideoParseException) {
                // A failing ratio is skipped instead of aborting the probe.
                continue
            }
            // Any 2xx passes, including 206 for the range request.
            if (response.status !in 200..299) continue
            val size = extractResponseSize(response.headers)
            // A size of 0 (unreadable) is ignored. Example: 1080p gives 0, 720p gives 5000000 and
            // 540p gives 3000000, so 720p is chosen.
            if (size > 0 && (best == null || size > best.size)) {
                // The response's finalUrl is stored, not the probe URL, and the same headers go
                // along for the download.
                best = ResolvedMedia(response.finalUrl, size, mediaHeaders)
            }
        }
        return best
    }

    /**
     * The Content-Range total comes first because, on a 206 reply, Content-Length only counts the
     * requested bytes. A reply that ignores Range and sends the full body is sized from
     * Content-Length instead.
     */
    private fun extractResponseSize(headers: Map<String, String>): Long {
        val contentRange = headers.headerIgnoreCase("Content-Range")
        if (contentRange != null) {
            CONTENT_RANGE_TOTAL_REGEX.find(contentRange)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let { return it }
        }
        val contentLength = headers.headerIgnoreCase("Content-Length")
        if (contentLength != null) {
            contentLength.trim().toLongOrNull()?.let { return it }
        }
        return 0L
    }

    /**
     * Header names are matched case-insensitively; the first matching entry wins.
     */
    private fun Map<String, String>.headerIgnoreCase(name: String): String? =
        entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    /**
     * Only the Referer differs between the two parse paths.
     */
    private fun buildMediaHeaders(referer: String): Map<String, String> =
        mapOf(
            "User-Agent" to "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
            "Referer" to referer
        )

    /**
     * Registers only when nothing is cached; the new value is stored for later calls.
     */
    private suspend fun ensureTtwid(): String =
        cachedTtwid ?: registerTtwid().also { cachedTtwid = it }

    /**
     * Clearing first means a failed registration leaves the cache empty, so the next call
     * registers again.
     */
    private suspend fun renewTtwid(): String {
        cachedTtwid = null
        return registerTtwid().also { cachedTtwid = it }
    }

    /**
     * Runs on Dispatchers.IO because OkHttp's execute() blocks the thread; the request body is
     * fixed and sent as JSON.
     */
    private suspend fun registerTtwid(): String = withContext(Dispatchers.IO) {
        val json = JSONObject().apply {
            put("region", "union_cn")
            put("aid", 1768)
            put("needFid", false)
            put("service", "www.ixigua.com")
            put("migrate_info", JSONObject().put("ticket", ""))
            put("cbURL", IESDOUYIN_REFERER)
        }
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(TTWID_REGISTER_URL)
            .header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1")
            .header("Content-Type", "application/json")
            .post(body)
            .build()

        // use closes the response on every exit, including the throws and the returns from inside
        // withContext.
        VideoHttp.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A non-2xx reply is reported as NETWORK_DISCONNECTED, with the HTTP code in the
                // message.
                throw VideoParseException(
                    VideoParseErrorKind.NETWORK_DISCONNECTED,
                    "抖音 ttwid 注册失败(HTTP ${response.code})"
                )
            }
            // The first Set-Cookie header that carries a ttwid wins.
            response.headers("Set-Cookie").firstNotNullOfOrNull { extractTtwid(it) }
                ?.let { return@withContext it }

            // Without a ttwid cookie, a Location header is followed by hand; without either, the
            // error below is thrown.
            val location = response.header("Location")
            if (location != null) {
                // 注册接口没直接下发 ttwid 时，再到回调地址上取
                callbackTtwid(VideoHttp.client, location)?.let { return@withContext it }
            }
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "抖音 ttwid 注册后未返回 Set-Cookie")
        }
    }

    /**
     * Uses a copy of the client with redirects disabled, so the Set-Cookie on this response itself
     * can be read; returns null when it has none.
     */
    private fun callbackTtwid(client: OkHttpClient, url: String): String? {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1")
            .header("Referer", IESDOUYIN_REFERER)
            .get()
            .build()
        client.newBuilder().followRedirects(false).build().newCall(request).execute().use { response ->
            return response.headers("Set-Cookie").firstNotNullOfOrNull { extractTtwid(it) }
        }
    }

    /**
     * Example: "ttwid=T123; Path=/" gives "T123"; an empty value gives null.
     */
    private fun extractTtwid(setCookie: String): String? =
        Regex("ttwid=([^;]+)").find(setCookie)?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }

    /**
     * Returns the first non-blank entry, skipping blanks; a missing node or list gives null.
     */
    private fun firstUrl(node: JSONObject?): String? {
        node ?: return null
        val urlList = node.optArrayAny("url_list", "urlList") ?: return null
        for (i in 0 until urlList.length()) {
            urlList.optString(i).takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    /**
     * Share-page videos are always named .mp4, after the same title rule as the WebView path.
     */
    private fun videoFileName(id: String, title: String): String = safeTitle(title, "douyin_$id").let { "$it.mp4" }
    /**
     * Share-page images always get .jpg, numbered from 1, e.g. "cat_2.jpg".
     */
    private fun imageFileName(id: String, title: String, index: Int): String =
        safeTitle(title, "douyin_$id").let { "${it}_${index}.jpg" }

    /**
     * Sanitizing comes before truncation; a title that sanitizes to blank, e.g. "", gives the
     * fallback such as "douyin_123".
     */
    private fun safeTitle(title: String, fallback: String): String =
        DownloadPathPolicy.sanitizeName(title)
            .take(80)
            .ifBlank { fallback }

    // 页面加载前注入：截下页面自己请求的 aweme detail 响应文本，存到 window.__yunxAwemeDetail。
    private const val XHR_DETAIL_HOOK_JS = """
(function () {
  try {
    if (window.__yunxDetailHookInstalled) return;
    window.__yunxDetailHookInstalled = true;
    var rawOpen = XMLHttpRequest.prototype.open;
    var rawSend = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.open = function (method, url) {
      try { this.__yunxUrl = String(url || ''); } catch (e) { this.__yunxUrl = ''; }
      return rawOpen.apply(this, arguments);
    };
    XMLHttpRequest.prototype.send = function () {
      var xhr = this;
      try {
        xhr.addEventListener('load', function () {
          try {
            var url = xhr.__yunxUrl || '';
            if (url.indexOf('aweme/v1/web/aweme/detail') < 0) return;
            if (xhr.status !== 200) return;
            // ★ 不能只读 responseText：页面若把 responseType 设成 'json'，读 responseText 会抛
            //   InvalidStateError（被 try 吞掉 → 钩子永远拿不到值，表现就是「一直不就绪」）。
            var text = '';
            try { text = xhr.responseText || ''; } catch (e) { text = ''; }
            if (!text) {
              try {
                var r = xhr.response;
                if (r) text = (typeof r === 'string') ? r : JSON.stringify(r);
              } catch (e) { text = ''; }
            }
            if (text) window.__yunxAwemeDetail = text;
          } catch (e) {}
        });
      } catch (e) {}
      return rawSend.apply(this, arguments);
    };
  } catch (e) {}
})()
"""

    // 在页面里执行的抽取脚本：图片（及对应动图）依次取自 SSR、钩子详情、DOM；
    // 同时返回视频直链、作者、标题、封面与诊断字段；脚本异常时返回 {error}。
    private const val EXTRACT_JS = """
(function () {
  try {
    function firstUrl(node) {
      if (!node) return '';
      var list = node.url_list || node.urlList || null;
      if (list && list.length) return String(list[0] || '');
      return '';
    }

    function keysOf(node) {
      if (!node || typeof node !== 'object') return '';
      var keys = [];
      for (var p in node) keys.push(p);
      return keys.join(',');
    }

    // 动图资源：每张图各自的短视频（Live Photo 的「会动的那一半」）。两种数据源形态不同：
    // - 网页 SSR：`video.playAddr` 是 [{src: '...'}]
    // - 接口 JSON（XHR 钩子）：`video.play_addr` 是 {uri, url_list: [...]}（snake_case）
    function motionUrl(item) {
      if (!item) return '';
      var v = item.video;
      if (!v) return '';
      var direct = firstUrl(v.playAddr) || firstUrl(v.play_addr)
          || firstUrl(v.playApi) || firstUrl(v.play_addr_h264)
          || firstUrl(v.downloadAddr) || firstUrl(v.download_addr);
      if (direct) return direct;
      var list = v.playAddr || v.play_addr || null;
      if (list && list.length) {
        var first = list[0];
        if (first) return String(first.src || first.url || '');
      }
      return '';
    }

    // 钩子那份详情（视频/图文页页面自己会请求 aweme/v1/web/aweme/detail）
    function hookDetail() {
      var raw = window.__yunxAwemeDetail || '';
      if (!raw) return null;
      try {
        var root = JSON.parse(raw);
        return root.aweme_detail || root.awemeDetail || (root.data && root.data.aweme_detail) || null;
      } catch (e) { return null; }
    }

    // SSR 详情：抖音把作品详情 URL 编码后塞在 <script id="RENDER_DATA"> 里（app.videoDetail）。
    // 记录失败原因（ssrNote），下次「为什么没走到 SSR」直接看日志即可。
    var ssrNote = 'none';
    function readSsrDetail() {
      var node = document.querySelector('#RENDER_DATA');
      if (node && node.textContent) {
        try {
          var app = JSON.parse(decodeURIComponent(node.textContent)).app;
          if (app && app.videoDetail) { ssrNote = 'rd-ok'; return app.videoDetail; }
          ssrNote = 'rd-no-videoDetail';
        } catch (e) {
          ssrNote = 'rd-' + (e && e.name ? e.name : 'parse-fail');
        }
      } else {
        ssrNote = 'rd-missing';
      }
      try {
        var ssr = window.SSR_RENDER_DATA;
        if (ssr && ssr.app && ssr.app.videoDetail) { ssrNote += '+global-ok'; return ssr.app.videoDetail; }
        ssrNote += '+global-' + (typeof ssr);
      } catch (e) {}
      return null;
    }

    // 图片 + 动图资源**成对**抽取（保证下标一致）；同时带上首项的字段名，便于排查字段改版
    function imagesFrom(node) {
      if (!node || !node.length) return null;
      var list = [];
      var mlist = [];
      for (var i = 0; i < node.length; i++) {
        var item = node[i];
        var u = firstUrl(item);
        if (!u && item.display_image) u = firstUrl(item.display_image);
        if (!u && item.owner_watermark_image) u = firstUrl(item.owner_watermark_image);
        if (u) {
          list.push(u);
          mlist.push(motionUrl(item));
        }
      }
      if (!list.length) return null;
      return {
        images: list,
        motions: mlist,
        imgKeys: keysOf(node[0]),
        videoKeys: keysOf(node[0] && node[0].video)
      };
    }

    // DOM 里的作品图兜底（只认 aweme_images / tplv-dy-aweme-images，排除封面与「相关推荐」）
    function domWorkImages() {
      var result = [];
      var all = document.querySelectorAll('img');
      for (var i = 0; i < all.length; i++) {
        var src = all[i].src || '';
        if (src.indexOf('douyinpic') < 0) continue;
        if (src.indexOf('WEBPC_RELATED') >= 0) continue;
        var isWork = src.indexOf('biz_tag=aweme_images') >= 0 || src.indexOf('tplv-dy-aweme-images') >= 0;
        if (isWork && result.indexOf(src) < 0) result.push(src);
      }
      return result;
    }

    var hooked = hookDetail();
    var ssr = readSsrDetail();

    var images = [];
    var motions = [];
    var src = '';
    var picked = imagesFrom(ssr && ssr.images);
    if (picked) { src = 'ssr'; }
    if (!picked) {
      picked = imagesFrom(hooked && hooked.images);
      if (picked) { src = 'hook'; }
    }
    if (!picked) {
      picked = imagesFrom(hooked && hooked.image_post_info && hooked.image_post_info.images);
      if (picked) { src = 'hook'; }
    }
    if (picked) {
      images = picked.images;
      motions = picked.motions;
    } else {
      images = domWorkImages();
      src = images.length ? 'dom' : 'none';
    }

    // 视频直链：钩子优先（视频页的详情在这里），其次 SSR
    var v = (hooked && hooked.video) || (ssr && ssr.video) || null;
    var video = '';
    if (v) {
      video = firstUrl(v.play_addr) || firstUrl(v.playAddr) || firstUrl(v.play_addr_h264);
      if (!video && v.bit_rate && v.bit_rate.length) {
        for (var i = 0; i < v.bit_rate.length; i++) {
          var candidate = firstUrl(v.bit_rate[i].play_addr);
          if (candidate) { video = candidate; break; }
        }
      }
      video = video.replace('/playwm/', '/play/');
    }

    var d = hooked || ssr;
    var author = '';
    if (d && d.author) author = d.author.nickname || d.author.unique_id || '';
    if (!author && d && d.authorInfo) author = d.authorInfo.nickname || d.authorInfo.nickName || '';

    // 标题：优先详情里的 desc；没有就退到 document.title —— 抖音详情页标题就是「<文案> - 抖音」，
    // 去掉尾巴即可，实测与 desc 等价。
    var title = (d && d.desc) || '';
    if (!title) {
      var pageTitle = document.title || '';
      var tail = pageTitle.lastIndexOf(' - 抖音');
      if (tail > 0) pageTitle = pageTitle.substring(0, tail);
      title = pageTitle;
    }

    var motionCount = 0;
    for (var m = 0; m < motions.length; m++) {
      if (motions[m]) motionCount++;
    }

    return {
      title: title,
      author: author,
      video: video,
      images: images,
      motions: motions,
      src: src,
      motionCount: motionCount,
      // 诊断字段：没取到动图时靠它们定位（数据源、SSR 状态、图片项与 video 节点的字段名）
      ssr: ssrNote,
      imgKeys: picked ? picked.imgKeys : '',
      videoKeys: picked ? picked.videoKeys : '',
      cover: (v && (firstUrl(v.cover) || firstUrl(v.origin_cover))) || ''
    };
  } catch (e) {
    return { error: 'js: ' + e };
  }
})()
"""

    /**
     * Built only when images or video is non-empty; title, author and cover never hold the literal
     * "null".
     */
    private data class WebPayload(
        val title: String,
        val author: String,
        val images: List<String>,
        val video: String,
        val cover: String,
        // 与 images 按下标对齐：非空表示该位是动图，值为其短视频直链。
        val motions: List<String> = emptyList()
    )

    /**
     * size is -1 for the playwm fallback, and positive when it came from a probe.
     */
    private data class ResolvedMedia(
        val url: String,
        val size: Long,
        val headers: Map<String, String>
    )
}

/**
 * isNull is true both for absent keys and for JSON null, so both are skipped; blank values are
 * skipped as well, and non-string values come back as text, e.g. 123 gives "123".
 */
internal fun JSONObject.optStringAny(vararg keys: String): String {
    keys.forEach { key ->
        if (!isNull(key)) {
            val value = optString(key, "")
            if (value.isNotBlank()) return value
        }
    }
    return ""
}

/**
 * Stops at the first present, non-null key; optLong gives 0 if that value cannot be read as a
 * number, and later keys are then not tried.
 */
internal fun JSONObject.optLongAny(vararg keys: String): Long {
    keys.forEach { key ->
        if (!isNull(key)) return optLong(key, 0L)
    }
    return 0L
}

/**
 * A key whose value is not an object is passed over, and the next key is tried.
 */
internal fun JSONObject.optObjectAny(vararg keys: String): JSONObject? {
    keys.forEach { key ->
        if (!isNull(key)) {
            val value = optJSONObject(key)
            if (value != null) return value
        }
    }
    return null
}

/**
 * A key whose value is not an array is passed over, and the next key is tried.
 */
internal fun JSONObject.optArrayAny(vararg keys: String): JSONArray? {
    keys.forEach { key ->
        if (!isNull(key)) {
            val value = optJSONArray(key)
            if (value != null) return value
        }
    }
    return null
}
