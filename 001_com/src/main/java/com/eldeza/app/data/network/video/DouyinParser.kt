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

/**
 * 抖音（含图文）解析。
 *
 * 先用无头 WebView 加载 www.douyin.com 的作品页，截获页面自己请求的详情接口
 * （aweme/v1/web/aweme/detail）响应，再结合 RENDER_DATA / DOM 抠出标题、作者、图片、动图与视频直链。
 *
 * WebView 拿不到时，请求 https://www.iesdouyin.com/share/{video|note}/{id}/，从页面的
 * window._ROUTER_DATA 里取数据（loaderData['video_(id)/page'] 或 ['note_(id)/page'] .videoInfoRes.item_list[0]）。
 *
 * 分享页请求要带 Cookie：
 * - 用户自填 Cookie 非空 → 拼在 ttwid 后面一起带上
 * - 用户 Cookie 为空    → 只带自动申请的 ttwid
 */
object DouyinParser : VideoParser {
    /**
     * Tag copied into every VideoParseResult this parser builds.
     */
    override val platform = VideoPlatform.DOUYIN

    /**
     * Receives a POST with an empty JSON body; the ttwid arrives either in its Set-Cookie or
     * through the redirect_url in its body.
     */
    private const val TTWID_REGISTER_URL = "https://ttwid.bytedance.com/ttwid/union/register/"
    private const val IESDOUYIN_REFERER = "https://www.iesdouyin.com/"
    /** 进程内缓存的 ttwid。 */
    @Volatile private var cachedTtwid: String? = null

    /**
     * Group 1 is the work kind, with or without a share/ prefix. For example,
     * ".../share/note/123/" gives "note". pageKind treats only "note" specially, so "slides" and a
     * missing match both become "video".
     */
    private val TYPE_REGEX = Regex("/(?:share/)?(video|note|slides)/")

    /** 注入到作品页的脚本：记下详情接口（aweme/v1/web/aweme/detail）的响应。 */
    private const val XHR_DETAIL_HOOK_JS = "\n(function () {\n  try {\n    if (window.__yunxDetailHookInstalled) return;\n    window.__yunxDetailHookInstalled = true;\n    var rawOpen = XMLHttpRequest.prototype.open;\n    var rawSend = XMLHttpRequest.prototype.send;\n    XMLHttpRequest.prototype.open = function (method, url) {\n      try { this.__yunxUrl = String(url || ''); } catch (e) { this.__yunxUrl = ''; }\n      return rawOpen.apply(this, arguments);\n    };\n    XMLHttpRequest.prototype.send = function () {\n      var xhr = this;\n      try {\n        xhr.addEventListener('load', function () {\n          try {\n            var url = xhr.__yunxUrl || '';\n            if (url.indexOf('aweme/v1/web/aweme/detail') < 0) return;\n            if (xhr.status !== 200) return;\n            // \u2605 \u4e0d\u80fd\u53ea\u8bfb responseText\uff1a\u9875\u9762\u82e5\u628a responseType \u8bbe\u6210 'json'\uff0c\u8bfb responseText \u4f1a\u629b\n            //   InvalidStateError\uff08\u88ab try \u541e\u6389 \u2192 \u94a9\u5b50\u6c38\u8fdc\u62ff\u4e0d\u5230\u503c\uff0c\u8868\u73b0\u5c31\u662f\u300c\u4e00\u76f4\u4e0d\u5c31\u7eea\u300d\uff09\u3002\n            var text = '';\n            try { text = xhr.responseText || ''; } catch (e) { text = ''; }\n            if (!text) {\n              try {\n                var r = xhr.response;\n                if (r) text = (typeof r === 'string') ? r : JSON.stringify(r);\n              } catch (e) { text = ''; }\n            }\n            if (text) window.__yunxAwemeDetail = text;\n          } catch (e) {}\n        });\n      } catch (e) {}\n      return rawSend.apply(this, arguments);\n    };\n  } catch (e) {}\n})()\n"

    /** 从作品页抠出标题、作者、图片、动图、视频直链与封面（外加排查用的诊断字段）。 */
    private const val EXTRACT_JS = "\n(function () {\n  try {\n    function firstUrl(node) {\n      if (!node) return '';\n      var list = node.url_list || node.urlList || null;\n      if (list && list.length) return String(list[0] || '');\n      return '';\n    }\n\n    function keysOf(node) {\n      if (!node || typeof node !== 'object') return '';\n      var keys = [];\n      for (var p in node) keys.push(p);\n      return keys.join(',');\n    }\n\n    // \u52a8\u56fe\u8d44\u6e90\uff1a\u6bcf\u5f20\u56fe\u5404\u81ea\u7684\u77ed\u89c6\u9891\uff08Live Photo \u7684\u300c\u4f1a\u52a8\u7684\u90a3\u4e00\u534a\u300d\uff09\u3002\u4e24\u79cd\u6570\u636e\u6e90\u5f62\u6001\u4e0d\u540c\uff1a\n    // - \u7f51\u9875 SSR\uff1a`video.playAddr` \u662f [{src: '...'}]\n    // - \u63a5\u53e3 JSON\uff08XHR \u94a9\u5b50\uff09\uff1a`video.play_addr` \u662f {uri, url_list: [...]}\uff08snake_case\uff09\n    function motionUrl(item) {\n      if (!item) return '';\n      var v = item.video;\n      if (!v) return '';\n      var direct = firstUrl(v.playAddr) || firstUrl(v.play_addr)\n          || firstUrl(v.playApi) || firstUrl(v.play_addr_h264)\n          || firstUrl(v.downloadAddr) || firstUrl(v.download_addr);\n      if (direct) return direct;\n      var list = v.playAddr || v.play_addr || null;\n      if (list && list.length) {\n        var first = list[0];\n        if (first) return String(first.src || first.url || '');\n      }\n      return '';\n    }\n\n    // \u94a9\u5b50\u90a3\u4efd\u8be6\u60c5\uff08\u89c6\u9891/\u56fe\u6587\u9875\u9875\u9762\u81ea\u5df1\u4f1a\u8bf7\u6c42 aweme/v1/web/aweme/detail\uff09\n    function hookDetail() {\n      var raw = window.__yunxAwemeDetail || '';\n      if (!raw) return null;\n      try {\n        var root = JSON.parse(raw);\n        return root.aweme_detail || root.awemeDetail || (root.data && root.data.aweme_detail) || null;\n      } catch (e) { return null; }\n    }\n\n    // SSR \u8be6\u60c5\uff1a\u6296\u97f3\u628a\u4f5c\u54c1\u8be6\u60c5 URL \u7f16\u7801\u540e\u585e\u5728 <script id=\"RENDER_DATA\"> \u91cc\uff08app.videoDetail\uff09\u3002\n    // \u8bb0\u5f55\u5931\u8d25\u539f\u56e0\uff08ssrNote\uff09\uff0c\u4e0b\u6b21\u300c\u4e3a\u4ec0\u4e48\u6ca1\u8d70\u5230 SSR\u300d\u76f4\u63a5\u770b\u65e5\u5fd7\u5373\u53ef\u3002\n    var ssrNote = 'none';\n    function readSsrDetail() {\n      var node = document.querySelector('#RENDER_DATA');\n      if (node && node.textContent) {\n        try {\n          var app = JSON.parse(decodeURIComponent(node.textContent)).app;\n          if (app && app.videoDetail) { ssrNote = 'rd-ok'; return app.videoDetail; }\n          ssrNote = 'rd-no-videoDetail';\n        } catch (e) {\n          ssrNote = 'rd-' + (e && e.name ? e.name : 'parse-fail');\n        }\n      } else {\n        ssrNote = 'rd-missing';\n      }\n      try {\n        var ssr = window.SSR_RENDER_DATA;\n        if (ssr && ssr.app && ssr.app.videoDetail) { ssrNote += '+global-ok'; return ssr.app.videoDetail; }\n        ssrNote += '+global-' + (typeof ssr);\n      } catch (e) {}\n      return null;\n    }\n\n    // \u56fe\u7247 + \u52a8\u56fe\u8d44\u6e90**\u6210\u5bf9**\u62bd\u53d6\uff08\u4fdd\u8bc1\u4e0b\u6807\u4e00\u81f4\uff09\uff1b\u540c\u65f6\u5e26\u4e0a\u9996\u9879\u7684\u5b57\u6bb5\u540d\uff0c\u4fbf\u4e8e\u6392\u67e5\u5b57\u6bb5\u6539\u7248\n    function imagesFrom(node) {\n      if (!node || !node.length) return null;\n      var list = [];\n      var mlist = [];\n      for (var i = 0; i < node.length; i++) {\n        var item = node[i];\n        var u = firstUrl(item);\n        if (!u && item.display_image) u = firstUrl(item.display_image);\n        if (!u && item.owner_watermark_image) u = firstUrl(item.owner_watermark_image);\n        if (u) {\n          list.push(u);\n          mlist.push(motionUrl(item));\n        }\n      }\n      if (!list.length) return null;\n      return {\n        images: list,\n        motions: mlist,\n        imgKeys: keysOf(node[0]),\n        videoKeys: keysOf(node[0] && node[0].video)\n      };\n    }\n\n    // DOM \u91cc\u7684\u4f5c\u54c1\u56fe\u515c\u5e95\uff08\u53ea\u8ba4 aweme_images / tplv-dy-aweme-images\uff0c\u6392\u9664\u5c01\u9762\u4e0e\u300c\u76f8\u5173\u63a8\u8350\u300d\uff09\n    function domWorkImages() {\n      var result = [];\n      var all = document.querySelectorAll('img');\n      for (var i = 0; i < all.length; i++) {\n        var src = all[i].src || '';\n        if (src.indexOf('douyinpic') < 0) continue;\n        if (src.indexOf('WEBPC_RELATED') >= 0) continue;\n        var isWork = src.indexOf('biz_tag=aweme_images') >= 0 || src.indexOf('tplv-dy-aweme-images') >= 0;\n        if (isWork && result.indexOf(src) < 0) result.push(src);\n      }\n      return result;\n    }\n\n    var hooked = hookDetail();\n    var ssr = readSsrDetail();\n\n    var images = [];\n    var motions = [];\n    var src = '';\n    var picked = imagesFrom(ssr && ssr.images);\n    if (picked) { src = 'ssr'; }\n    if (!picked) {\n      picked = imagesFrom(hooked && hooked.images);\n      if (picked) { src = 'hook'; }\n    }\n    if (!picked) {\n      picked = imagesFrom(hooked && hooked.image_post_info && hooked.image_post_info.images);\n      if (picked) { src = 'hook'; }\n    }\n    if (picked) {\n      images = picked.images;\n      motions = picked.motions;\n    } else {\n      images = domWorkImages();\n      src = images.length ? 'dom' : 'none';\n    }\n\n    // \u89c6\u9891\u76f4\u94fe\uff1a\u94a9\u5b50\u4f18\u5148\uff08\u89c6\u9891\u9875\u7684\u8be6\u60c5\u5728\u8fd9\u91cc\uff09\uff0c\u5176\u6b21 SSR\n    var v = (hooked && hooked.video) || (ssr && ssr.video) || null;\n    var video = '';\n    if (v) {\n      video = firstUrl(v.play_addr) || firstUrl(v.playAddr) || firstUrl(v.play_addr_h264);\n      if (!video && v.bit_rate && v.bit_rate.length) {\n        for (var i = 0; i < v.bit_rate.length; i++) {\n          var candidate = firstUrl(v.bit_rate[i].play_addr);\n          if (candidate) { video = candidate; break; }\n        }\n      }\n      video = video.replace('/playwm/', '/play/');\n    }\n\n    var d = hooked || ssr;\n    var author = '';\n    if (d && d.author) author = d.author.nickname || d.author.unique_id || '';\n    if (!author && d && d.authorInfo) author = d.authorInfo.nickname || d.authorInfo.nickName || '';\n\n    // \u6807\u9898\uff1a\u4f18\u5148\u8be6\u60c5\u91cc\u7684 desc\uff1b\u6ca1\u6709\u5c31\u9000\u5230 document.title \u2014\u2014 \u6296\u97f3\u8be6\u60c5\u9875\u6807\u9898\u5c31\u662f\u300c<\u6587\u6848> - \u6296\u97f3\u300d\uff0c\n    // \u53bb\u6389\u5c3e\u5df4\u5373\u53ef\uff0c\u5b9e\u6d4b\u4e0e desc \u7b49\u4ef7\u3002\n    var title = (d && d.desc) || '';\n    if (!title) {\n      var pageTitle = document.title || '';\n      var tail = pageTitle.lastIndexOf(' - \u6296\u97f3');\n      if (tail > 0) pageTitle = pageTitle.substring(0, tail);\n      title = pageTitle;\n    }\n\n    var motionCount = 0;\n    for (var m = 0; m < motions.length; m++) {\n      if (motions[m]) motionCount++;\n    }\n\n    return {\n      title: title,\n      author: author,\n      video: video,\n      images: images,\n      motions: motions,\n      src: src,\n      motionCount: motionCount,\n      // \u8bca\u65ad\u5b57\u6bb5\uff1a\u6ca1\u53d6\u5230\u52a8\u56fe\u65f6\u9760\u5b83\u4eec\u5b9a\u4f4d\uff08\u6570\u636e\u6e90\u3001SSR \u72b6\u6001\u3001\u56fe\u7247\u9879\u4e0e video \u8282\u70b9\u7684\u5b57\u6bb5\u540d\uff09\n      ssr: ssrNote,\n      imgKeys: picked ? picked.imgKeys : '',\n      videoKeys: picked ? picked.videoKeys : '',\n      cover: (v && (firstUrl(v.cover) || firstUrl(v.origin_cover))) || ''\n    };\n  } catch (e) {\n    return { error: 'js: ' + e };\n  }\n})()\n"

    /**
     * Works in two stages: a non-null WebView payload returns at once, and only a null one leads
     * to the share page. Exceptions from the share page stage reach the caller.
     */
    override suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult {
        // 首选：无头 WebView 加载作品页，拿到就直接用。
        fetchViaWebView(link)?.let { return toParseResult(link, it) }

        // 退路：分享页的 window._ROUTER_DATA。
        val shareUrl = shareUrl(link)
        // Never returns null: it either yields the item object or throws VideoParseException.
        val work = fetchWorkData(link, shareUrl, cookie)
        // Media found through the share page send the share URL itself as Referer.
        val headers = refererHeaders(shareUrl)

        val id = link.id
        // Empty when desc is missing; the file names then fall back to douyin_<id>.
        val title = work.optFirstNonBlankString("desc").orEmpty()
        // May stay empty when no image or video address resolves; the result is then returned with
        // no medias rather than an error.
        val media = mutableListOf<VideoMedia>()
        var cover = ""

        // A non-empty images array wins over video, so a work that carries both is saved as an
        // image post.
        val images = work.optFirstJSONArray("images")
        val video = work.optFirstJSONObject("video")
        if (images != null && images.length() > 0) {
            // 图文作品：每张图取 url_list 里第一条非空地址。
            for (i in 0 until images.length()) {
                // Skipped entries still use up their index i, so names can have gaps. For example,
                // images [ok, no url, ok] give _1.jpg and _3.jpg.
                val img = images.optJSONObject(i) ?: continue
                val url = img.firstNonBlankUrl() ?: continue
                // The cover of an image post is its first usable image.
                if (cover.isBlank()) cover = url
                media += VideoMedia(
                    url = url,
                    kind = VideoMediaKind.IMAGE,
                    fileName = imageFileName(id, title, i + 1),
                    headers = headers,
                    quality = "原图",
                )
            }
        } else if (video != null) {
            // 视频作品：从 video 节点取播放地址
            val resolved = resolveVideo(video, headers)
            if (resolved != null) {
                // The cover of a video work comes from video.cover and is only set when an address
                // was resolved.
                cover = video.optFirstJSONObject("cover").firstNonBlankUrl().orEmpty()
                media += VideoMedia(
                    url = resolved.url,
                    kind = VideoMediaKind.VIDEO,
                    fileName = videoFileName(id, title),
                    size = resolved.size,
                    headers = resolved.headers,
                )
            }
        }

        // The nickname is empty when the author node or the field is missing.
        val author = work.optFirstJSONObject("author")?.optFirstNonBlankString("nickname").orEmpty()
        // The avatar is looked up under avatar_thumb or avatar_medium and is empty when neither
        // gives a URL.
        val avatar = work.optFirstJSONObject("author")
            ?.optFirstJSONObject("avatar_thumb", "avatar_medium")
            .firstNonBlankUrl().orEmpty()
        // The timestamp accepts both create_time and createTime spellings.
        return VideoParseResult(
            platform = platform,
            title = title,
            author = author,
            avatar = avatar,
            cover = cover,
            timestampSeconds = work.optFirstLong("create_time", "createTime"),
            url = link.url,
            medias = media,
        )
    }

    /**
     * 请求分享页并从 window._ROUTER_DATA 取作品对象。
     *
     * 第一次用缓存的 ttwid；失败且属于 UNKNOWN 时换新 ttwid 再试一次。
     */
    private suspend fun fetchWorkData(
        link: DetectedVideoLink,
        shareUrl: String,
        cookie: String,
    ): JSONObject {
        // At most two attempts are made: one with the current ttwid and one with a freshly
        // registered ttwid.
        for (attempt in 0 until 2) {
            // This call sits outside the try, so a failure to obtain a ttwid escapes at once
            // without a retry.
            val ttwid = if (attempt == 0) ensureTtwid() else renewTtwid()
            // For example, ttwid "ttwid=abc" with the user cookie "a=1" gives "ttwid=abc; a=1".
            val cookieHeader = if (cookie.isBlank()) ttwid else "$ttwid; $cookie"
            try {
                val html = VideoHttp.getText(
                    shareUrl,
                    mapOf(
                        "User-Agent" to MOBILE_UA,
                        "Referer" to IESDOUYIN_REFERER,
                        "Cookie" to cookieHeader,
                    ),
                    "抖音分享页",
                )
                // A page without _ROUTER_DATA throws the UNKNOWN kind inside the try, so it
                // triggers the retry with a new ttwid.
                val routerJson = VideoHttp.extractInlineJson(html, "window._ROUTER_DATA")
                    ?: throw VideoParseException(VideoParseErrorKind.UNKNOWN,
                        "抖音分享页里没有 window._ROUTER_DATA（作品可能已删除或页面改版）")
                // parseRouterData also throws only UNKNOWN, so a missing item is retried once as
                // well.
                return parseRouterData(routerJson, link.id)
            } catch (e: VideoParseException) {
                // Any other error kind is rethrown at once. On the second attempt every error is
                // rethrown.
                if (e.kind != VideoParseErrorKind.UNKNOWN || attempt == 1) throw e
            }
        }
        // The loop always returns or throws by its second pass; Kotlin still requires an ending
        // expression after it.
        throw VideoParseException(VideoParseErrorKind.UNKNOWN, "抖音解析失败")
    }

    /**
     * 无头 WebView 加载 www.douyin.com 的作品页，注入详情接口钩子后执行抽取脚本。
     * 脚本出错、结果不是 JSON 或既无图也无视频时返回 null。
     */
    private suspend fun fetchViaWebView(link: DetectedVideoLink): WebPayload? {
        val url = "https://www.douyin.com/" + pageKind(link) + "/" + link.id
        // Uses a desktop Chrome UA, unlike the MOBILE_UA used elsewhere, and waits up to 40 000
        // ms. The hook runs at document start so that XMLHttpRequest is wrapped before page
        // scripts send the detail request. A null here makes parse fall back.
        val raw = HeadlessWebView.loadAndExtract(
            url,
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
            readyScript(),
            EXTRACT_JS,
            40000L,
            extraDocumentStartJs = listOf(XHR_DETAIL_HOOK_JS),
        ) ?: return null
        // Output that is not a JSON object also makes the caller fall back.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null

        // org.json's optString yields "" for an absent key and "null" for JSON null, so both count
        // as no error.
        val error = json.optString("error").takeIf { it.isNotBlank() && it != "null" }
        if (error != null) {
            // The error field is only present when the extraction script caught an exception; its
            // message starts with "js: ".
            DiagnosticLog.warn("network", "douyin_webview_extract_failed", error)
            return null
        }
        // Blank image URLs are dropped here.
        val images = json.optJSONArray("images")?.let { nonBlankStrings(it) }.orEmpty()
        // Blank motion entries are kept so that position i still pairs with image i as the script
        // emitted them.
        val motions = json.optJSONArray("motions")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }.orEmpty()
        // Logged on every successful extraction. It records the source (ssr, hook, dom or none),
        // the counts and the field names.
        DiagnosticLog.warn(
            "network", "douyin_webview_media",
            "src=" + json.optString("src") + " images=" + images.size + " motions=" +
                json.optString("motionCount") + " ssr=" + json.optString("ssr") + " imgKeys=" +
                json.optString("imgKeys") + " videoKeys=" + json.optString("videoKeys"),
        )
        // An absent or JSON-null video becomes "".
        val video = json.optString("video").takeIf { it.isNotBlank() && it != "null" }.orEmpty()
        // A payload with neither images nor a video link counts as a failure, and the share page
        // route is used instead.
        if (images.isEmpty() && video.isBlank()) {
            DiagnosticLog.warn("network", "douyin_webview_no_media", "页面没有给出可用的图/视频直链")
            return null
        }
        // Literal "null" strings become empty text here and on the next two lines.
        val title = json.optString("title").takeIf { it != "null" }.orEmpty()
        val author = json.optString("author").takeIf { it != "null" }.orEmpty()
        val cover = json.optString("cover").takeIf { it != "null" }.orEmpty()
        return WebPayload(title, author, images, video, cover, motions)
    }

    private fun nonBlankStrings(array: JSONArray): List<String> =
        (0 until array.length()).mapNotNull { i -> array.optString(i).takeIf { it.isNotBlank() } }

    /** 把 WebView 抽到的数据组装成解析结果：有图走图文（带动图），否则走视频。 */
    private fun toParseResult(link: DetectedVideoLink, payload: WebPayload): VideoParseResult {
        // Every WebView-derived media item uses the douyin.com root as Referer.
        val headers = refererHeaders("https://www.douyin.com/")
        // The base name is the sanitized title, or douyin_<id> when it is blank.
        val baseName = safeTitle(payload.title, "douyin_${link.id}")
        val media = mutableListOf<VideoMedia>()
        // Images take priority. The video branch below only runs when images are empty, and in
        // that case fetchViaWebView has already ensured that video is non-blank.
        if (payload.images.isNotEmpty()) {
            payload.images.forEachIndexed { index, url ->
                val motion = payload.motions.getOrNull(index).orEmpty()
                val isMotion = motion.isNotBlank()
                // A motion image always gets .jpg and the quality "动图". A still image gets the
                // guessed extension and an empty quality, for example "title_2.webp".
                media += VideoMedia(
                    url = url,
                    kind = VideoMediaKind.IMAGE,
                    fileName = "${baseName}_${index + 1}${if (isMotion) ".jpg" else imageExtension(url)}",
                    headers = headers,
                    quality = if (isMotion) "动图" else "",
                    motionUrl = motion,
                )
            }
        } else {
            media += VideoMedia(
                url = payload.video,
                kind = VideoMediaKind.VIDEO,
                fileName = "$baseName.mp4",
                headers = headers,
            )
        }
        // The cover falls back to the first image. Avatar and timestamp are not filled on this
        // route.
        return VideoParseResult(
            platform = platform,
            title = payload.title,
            author = payload.author,
            cover = payload.cover.ifBlank { payload.images.firstOrNull().orEmpty() },
            url = link.url,
            medias = media,
        )
    }

    /**
     * The result comes from a substring test in the order webp, png, jpeg/jpg, and anything else
     * defaults to .jpg. A URL containing both ".webp" and ".jpg" therefore gets ".webp".
     */
    private fun imageExtension(url: String): String = when {
        ".webp" in url -> ".webp"
        ".png" in url -> ".png"
        ".jpeg" in url || ".jpg" in url -> ".jpg"
        else -> ".jpg"
    }

    /** 页面就绪判断：详情接口已截获，或 DOM 里已有作品图。 */
    private fun readyScript(): String =
        "\n(function () {\n  var raw = window.__yunxAwemeDetail;\n  if (typeof raw === 'string' && raw.length > 0) return 'true';\n  var imgs = document.querySelectorAll('img');\n  for (var i = 0; i < imgs.length; i++) {\n    if (isWorkImage(imgs[i].src || '')) return 'true';\n  }\n  return 'false';\n  function isWorkImage(s) {\n    if (!s || s.indexOf('douyinpic.com') < 0) return false;\n    if (s.indexOf('WEBPC_RELATED') >= 0) return false;\n    return s.indexOf('biz_tag=aweme_images') >= 0 || s.indexOf('tplv-dy-aweme-images') >= 0;\n  }\n})()\n"

    private fun pageKind(link: DetectedVideoLink): String =
        if (TYPE_REGEX.find(link.url)?.groupValues?.getOrNull(1) == "note") "note" else "video"

    private fun shareUrl(link: DetectedVideoLink): String = "https://www.iesdouyin.com/share/${pageKind(link)}/${link.id}/"

    /**
     * 从 `window._ROUTER_DATA` 取出作品对象。
     * 路径：loaderData['video_(id)/page'] 或 ['note_(id)/page'] .videoInfoRes.item_list[0]
     */
    private fun parseRouterData(inline: String, id: String): JSONObject {
        // Invalid JSON becomes an UNKNOWN error that keeps the parse exception as its cause.
        val root = try { JSONObject(inline) } catch (e: Exception) {
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "window._ROUTER_DATA 不是合法 JSON", e)
        }
        val loaderData = root.optJSONObject("loaderData")
            ?: throw VideoParseException(VideoParseErrorKind.UNKNOWN, "window._ROUTER_DATA 里没有 loaderData")
        // 视频与图文两种 key 都试，无论 URL 写的 /video/ 还是 /note/ 都能命中。
        val page = loaderData.optJSONObject("video_(id)/page")
            ?: loaderData.optJSONObject("note_(id)/page")
            ?: throw VideoParseException(VideoParseErrorKind.UNKNOWN,
                "window._ROUTER_DATA 里既没有 video_(id)/page 也没有 note_(id)/page")
        // Both camelCase and snake_case spellings are accepted on this line and the next.
        val videoInfoRes = page.optFirstJSONObject("videoInfoRes", "video_info_res")
        val itemList = videoInfoRes?.optFirstJSONArray("item_list", "itemList")
        // Only the first list entry is used, and its id is not compared with the requested id.
        val item = itemList?.optJSONObject(0)
        // 没取到作品时把各层状态带进报错，便于排查。
        return item ?: run {
            // Example detail: "videoInfoRes=存在, item_list=长度 0, itemId=缺失, 请求id=123,
            // isSpider=false".
            val detail = buildString {
                append("videoInfoRes=").append(if (videoInfoRes == null) "缺失" else "存在")
                append(", item_list=").append(if (itemList == null) "缺失" else "长度 ${itemList.length()}")
                // A missing or blank itemId is reported as 缺失.
                append(", itemId=").append(page.optFirstNonBlankString("itemId", "item_id").orEmpty().let { it.ifBlank { "缺失" } })
                append(", 请求id=").append(id)
                // optBoolean reports false when isSpider is absent.
                append(", isSpider=").append(page.optBoolean("isSpider"))
            }
            // Thrown as UNKNOWN, so fetchWorkData retries once with a new ttwid before giving up.
            throw VideoParseException(VideoParseErrorKind.UNKNOWN,
                "抖音没有返回该作品的数据（作品可能已删除或不可见，也可能被风控拦截）[$detail]")
        }
    }

    /**
     * 从视频节点挑可下载的视频地址。
     *
     * 1. 有 video_id 时按档位探 /aweme/v1/play/，取能读出大小且最大的一档。
     * 2. 兜底：play_addr 里第一条非空 url，把 playwm 换成 play，大小记为 -1。
     */
    private suspend fun resolveVideo(
        video: JSONObject,
        request: Map<String, String>,
    ): ResolvedMedia? {
        // May be null; the extension helpers below accept a null receiver.
        val playAddr = video.optFirstJSONObject("play_addr", "playAddr")
        // Yields the uri, or a video_id found in url_list, or null.
        val videoId = playAddr.playUrlOf()
        if (videoId != null) {
            // A successful probe wins. If every ratio fails, the plain play_addr URL below is
            // used.
            probePlay(videoId, request)?.let { return it }
        }
        // Every "playwm" substring is replaced with "play". A size of -1 means the size is
        // unknown; a null result leaves the media list empty.
        return playAddr.firstNonBlankUrl()?.let {
            ResolvedMedia(it.replace("playwm", "play"), -1, request)
        }
    }

    /**
     * Captures the value up to the next & or whitespace. For example,
     * "...?video_id=v0abc&ratio=720p" gives "v0abc".
     */
    private val VIDEO_ID_REGEX = Regex("""[?&]video_id=([^&\s]+)""")

    /** 从 play_addr 取 video_id：先看 uri，再从 url_list 里的 video_id 参数找。 */
    private fun JSONObject?.playUrlOf(): String? {
        // A non-blank uri is preferred over parsing URLs.
        val uri = this?.optFirstNonBlankString("uri").orEmpty()
        if (uri.isNotBlank()) return uri
        // The first URL whose video_id value is non-blank wins.
        this?.optFirstJSONArray("url_list", "urlList")?.let { arr ->
            for (i in 0 until arr.length()) {
                val v = arr.optString(i)
                val vid = VIDEO_ID_REGEX.find(v)?.groupValues?.getOrNull(1).orEmpty()
                if (vid.isNotBlank()) return vid
            }
        }
        return null
    }

    private val CONTENT_RANGE_TOTAL_REGEX = Regex("""/(\d+)\s*$""")

    /**
     * 逐档探 play API：GET + Range: bytes=0-1，从响应头读出完整大小。
     * 请求失败或非 2xx 的档位跳过；返回大小最大的一档，全都不行时返回 null。
     */
    private suspend fun probePlay(videoId: String, request: Map<String, String>): ResolvedMedia? {
        // The best candidate so far; it stays null while no ratio has reported a positive size.
        var best: ResolvedMedia? = null
        // Every ratio is probed, because the largest size wins whatever the order. Since the
        // comparison is strict, on equal sizes the earlier, higher ratio is kept.
        for (ratio in PLAY_RATIOS) {
            val url = "https://aweme.snssdk.com/aweme/v1/play/?video_id=$videoId&ratio=$ratio"
            val response = try {
                // Range bytes=0-1 limits the body to two bytes. Only VideoParseException skips a
                // ratio; other exceptions escape.
                VideoHttp.request(url, headers = request + ("Range" to "bytes=0-1"))
            } catch (_: VideoParseException) { continue }
            // Statuses outside 200–299 are skipped.
            if (response.status !in 200..299) continue
            val size = contentLength(response.headers)
            // 读不出大小的档位不记入候选。
            if (size > 0 && (best == null || size > best.size)) {
                // Stores finalUrl, so the download uses the address the request ended at. It keeps
                // the original headers, without Range.
                best = ResolvedMedia(response.finalUrl, size, request)
            }
        }
        return best
    }

    /** 优先从 206 的 Content-Range（total）取完整大小，否则退看 Content-Length。 */
    private fun contentLength(headers: Map<String, String>): Long {
        // For a 206 response, Content-Length is only the length of the range (2 here), so the
        // total in Content-Range is read first.
        headers.headerValue("Content-Range")
            ?.let { CONTENT_RANGE_TOTAL_REGEX.find(it)?.groupValues?.getOrNull(1)?.toLongOrNull() }
            ?.let { return it }
        // If the server ignores Range and answers 200, Content-Length is the full size. Absent or
        // unparseable values give 0, which probePlay ignores.
        return headers.headerValue("Content-Length")?.trim()?.toLongOrNull() ?: 0L
    }

    /**
     * Matches the header name case-insensitively and returns the first match.
     */
    private fun Map<String, String>.headerValue(name: String): String? =
        entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    /** 抖音下载请求头：只带 UA + Referer。 */
    private fun refererHeaders(referer: String): Map<String, String> =
        mapOf("User-Agent" to MOBILE_UA, "Referer" to referer)

    // ---- ttwid ----

    private suspend fun ensureTtwid(): String {
        // A cached value is reused for every later call in the process.
        cachedTtwid?.let { return it }
        // Wraps the value from registerTtwidRequest as a ttwid= cookie pair before caching it.
        val ttwid = "ttwid=${registerTtwidRequest()}"
        cachedTtwid = ttwid
        return ttwid
    }

    private suspend fun renewTtwid(): String {
        // The cache is cleared first, so if registration throws, the next ensureTtwid call
        // registers again instead of reusing the old ttwid.
        cachedTtwid = null
        val ttwid = "ttwid=${registerTtwidRequest()}"
        cachedTtwid = ttwid
        return ttwid
    }

    /** 申请一个匿名 ttwid，返回可直接放进 Cookie 头的 `ttwid=...`。 */
    private suspend fun registerTtwid(): String = withContext(Dispatchers.IO) {
        // A new client is built for each registration; callbackTtwid derives its no-redirect
        // client from it.
        val client = OkHttpClient()
        val request = Request.Builder().url(TTWID_REGISTER_URL)
            .header("User-Agent", MOBILE_UA)
            .header("Referer", IESDOUYIN_REFERER)
            .post("{}".toRequestBody("application/json".toMediaType()))
            .build()
        // A ttwid in the first response's Set-Cookie returns straight out of withContext.
        // Otherwise the body is read inside use, before the response is closed.
        val body = client.newCall(request).execute().use { response ->
            response.headers.values("Set-Cookie").firstNotNullOfOrNull { extractTtwid(it) }
                ?.let { return@withContext "ttwid=$it" }
            response.body?.string().orEmpty()
        }
        // A body that is not JSON or has no redirect_url gives "", which skips the callback.
        val callbackUrl = runCatching { JSONObject(body).optString("redirect_url") }.getOrNull().orEmpty()
        val ttwid = if (callbackUrl.isBlank()) null else callbackTtwid(client, callbackUrl)
        // No ttwid from either source ends in an UNKNOWN VideoParseException.
        ttwid?.let { "ttwid=$it" }
            ?: throw VideoParseException(VideoParseErrorKind.UNKNOWN, "抖音 ttwid 申请失败")
    }

    /** 请求回调地址时不跟重定向，直接从首跳响应的 Set-Cookie 里取 ttwid。 */
    internal fun callbackTtwid(client: OkHttpClient, url: String): String? {
        val request = Request.Builder().url(url)
            .header("User-Agent", MOBILE_UA)
            .header("Referer", IESDOUYIN_REFERER)
            .get()
            .build()
        // newBuilder keeps the parent's settings but turns off redirects, so the first hop's
        // Set-Cookie can be read. Only the first ttwid found is returned.
        return client.newBuilder().followRedirects(false).build().newCall(request).execute().use { response ->
            response.headers.values("Set-Cookie").firstNotNullOfOrNull { extractTtwid(it) }
        }
    }

    /**
     * For example, "ttwid=abc; Path=/" gives "abc". A blank value gives null.
     */
    internal fun extractTtwid(setCookie: String): String? =
        Regex("ttwid=([^;]+)").find(setCookie)?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }

    // ---- 内部类型 & 工具 ----

    private data class ResolvedMedia(
        val url: String,
        val size: Long,
        val headers: Map<String, String>,
    )

    /**
     * motions runs parallel to images, and a blank entry means a still image. The default is empty
     * for video payloads.
     */
    private data class WebPayload(
        val title: String,
        val author: String,
        val images: List<String>,
        val video: String,
        val cover: String,
        val motions: List<String> = emptyList(),
    )

    /** play API 可探测的档位，从高到低。 */
    private val PLAY_RATIOS = listOf("1080p", "720p", "540p", "360p")

    /** url_list / urlList 里第一条非空地址。 */
    private fun JSONObject?.firstNonBlankUrl(): String? {
        /**
         * A null receiver, or one without url_list or urlList, gives null.
         */
        val list = this?.optFirstJSONArray("url_list", "urlList") ?: return null
        /**
         * Entries are scanned in order, and the first non-blank string is returned.
         */
        for (i in 0 until list.length()) {
            val url = list.optString(i)
            if (url.isNotBlank()) return url
        }
        return null
    }

    /**
     * Video files always end in .mp4 and use the same title fallback as images.
     */
    private fun videoFileName(id: String, title: String): String =
        "${safeTitle(title, "douyin_$id")}.mp4"

    /**
     * The share page route always names images .jpg, for example "title_1.jpg", whatever their
     * real format.
     */
    private fun imageFileName(id: String, title: String, index: Int): String =
        "${safeTitle(title, "douyin_$id")}_$index.jpg"

    /**
     * Sanitizes the title, cuts it to 80 characters, and uses the fallback when the result is
     * blank, so an all-illegal title still gets douyin_<id>.
     */
    private fun safeTitle(title: String, fallback: String): String =
        DownloadPathPolicy.sanitizeName(title)
            .take(80)
            .ifBlank { fallback }

    /**
     * The iPhone Safari UA is sent on the share page, ttwid and download requests; only the
     * WebView load uses the desktop UA.
     */
    private const val MOBILE_UA =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 " +
            "(KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"
}
