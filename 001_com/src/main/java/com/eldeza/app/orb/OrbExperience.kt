/*
 * Recognizes supported links, turns copied text into a pending download candidate, and runs
 * per-platform account actions. orbWorkerSite and orbAccountMatches classify a URL by its host
 * against the two tables, and inspectClipboard adds ShareLinkParser and a few extra rules to
 * decide whether copied text is worth offering. Each candidate carries a random id, and
 * acceptCandidate and dismissCandidate act only while a caller's id still matches, so a stale
 * prompt cannot consume a newer one. Account actions write accountStates and then call
 * refreshAccounts, which rebuilds the accounts array on the IO dispatcher.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.SourceProtection
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal val orbAccountTargets = listOf<OrbAccountTarget>(
    OrbAccountTarget("share:QUARK", "夸克网盘", "https://pan.quark.cn"),
    OrbAccountTarget("share:UC", "UC网盘", "https://drive.uc.cn"),
    OrbAccountTarget("share:BAIDU", "百度网盘", "https://pan.baidu.com"),
    OrbAccountTarget("share:PAN123", "123云盘", "https://www.123pan.com"),
    OrbAccountTarget("share:C139", "139云盘", "https://yun.139.com"),
    OrbAccountTarget("share:XUNLEI", "迅雷网盘", "https://pan.xunlei.com"),
    OrbAccountTarget("share:PAN115", "115网盘", "https://115.com"),
    OrbAccountTarget("share:LANZOU", "蓝奏云", "https://pc.woozooo.com/mydisk.php"),
    OrbAccountTarget("site:kuaishou", "快手", "https://www.kuaishou.com"),
    OrbAccountTarget("site:weibo", "微博", "https://weibo.com"),
    OrbAccountTarget("site:acfun", "AcFun", "https://www.acfun.cn"),
    OrbAccountTarget("site:xigua", "西瓜视频", "https://www.ixigua.com"),
    OrbAccountTarget("site:vimeo", "Vimeo", "https://vimeo.com"),
    OrbAccountTarget("site:dailymotion", "Dailymotion", "https://www.dailymotion.com"),
    OrbAccountTarget("video:DOUYIN", "抖音", "https://www.douyin.com"),
    OrbAccountTarget("video:BILIBILI", "哔哩哔哩", "https://www.bilibili.com"),
    OrbAccountTarget("video:XHS", "小红书", "https://www.xiaohongshu.com"),
    OrbAccountTarget("video:PIXIV", "Pixiv", "https://www.pixiv.net"),
    OrbAccountTarget("site:youtube", "YouTube", "https://www.youtube.com"),
    OrbAccountTarget("site:tiktok", "TikTok", "https://www.tiktok.com"),
    OrbAccountTarget("site:x", "X", "https://x.com"),
    OrbAccountTarget("site:instagram", "Instagram", "https://www.instagram.com"),
    OrbAccountTarget("site:facebook", "Facebook", "https://www.facebook.com"),
    OrbAccountTarget("site:youku", "优酷", "https://www.youku.com"),
    OrbAccountTarget("site:iqiyi", "爱奇艺", "https://www.iqiyi.com"),
    OrbAccountTarget("site:tencent", "腾讯视频", "https://v.qq.com")
)

/**
 * A linked map keeps insertion order, so orbWorkerSite returns the first site whose domains match.
 * A domain matches exactly or as a parent, so "t.co" matches "t.co" and "x.t.co" but not "at.co".
 */
internal val orbWorkerSiteDomains = linkedMapOf<String, List<String>>(
    "douyin" to listOf("douyin.com"),
    "bilibili" to listOf("bilibili.com", "b23.tv"),
    "youtube" to listOf("youtube.com", "youtu.be"),
    "vimeo" to listOf("vimeo.com"),
    "tiktok" to listOf("tiktok.com"),
    "kuaishou" to listOf("kuaishou.com", "gifshow.com", "v.m.chenzhongtech.com"),
    "xiaohongshu" to listOf("xiaohongshu.com", "xhslink.com"),
    "weibo" to listOf("weibo.com", "weibo.cn"),
    "x" to listOf("x.com", "twitter.com", "t.co"),
    "instagram" to listOf("instagram.com"),
    "facebook" to listOf("facebook.com", "fb.watch"),
    "acfun" to listOf("acfun.cn"),
    "xigua" to listOf("ixigua.com"),
    "youku" to listOf("youku.com"),
    "iqiyi" to listOf("iqiyi.com", "iq.com"),
    "tencent" to listOf("v.qq.com"),
    "dailymotion" to listOf("dailymotion.com", "dai.ly"),
    "pinterest" to listOf("pinterest.com")
)

internal fun orbWorkerSite(url: String): String? {
    // An unparseable URL, or one without a host, yields null instead of throwing.
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    val host = uri.host?.lowercase() ?: return null
    if (uri.scheme !in listOf("http", "https") || uri.userInfo != null || uri.port !in listOf(-1, 80, 443)) {
        return null
    }

    val numericPath = Regex("""/xg/video/[0-9]{10,25}/?""")
    // This host would not match any domain in the table, so a /xg/video/ path with 10 to 25 digits
    // is routed to xigua here.
    if (host in listOf("iesdouyin.com", "www.iesdouyin.com") && numericPath.matches(uri.path.orEmpty())) {
        return "xigua"
    }
    // The Pinterest patterns test the raw, still percent-encoded path, while the check above uses
    // the decoded one.
    val path = uri.rawPath.orEmpty()
    if (host == "pin.it" && uri.scheme == "https" && Regex("""/[A-Za-z0-9]{1,32}/?""").matches(path)) {
        return "pinterest"
    }
    val pinHosts = listOf(
        "pinterest.com", "www.pinterest.com", "m.pinterest.com",
        "pinterest.co.uk", "www.pinterest.co.uk",
    )
    // For example /pin/some-title--123456/sent/ matches, while /pin/abc/ does not.
    if (host in pinHosts && Regex("""/pin/(?:[A-Za-z0-9_-]+--)?[0-9]{1,24}(?:/sent)?/?""").matches(path)) {
        return "pinterest"
    }
    // Pinterest is skipped so its hosts count only through the path checks above, which means a
    // pinterest.com profile page yields null.
    return orbWorkerSiteDomains.entries.firstOrNull { (site, domains) ->
        site != "pinterest" && domains.any { host == it || host.endsWith(".$it") }
    }?.key
}

/**
 * Saves through changePreferences. Only when not receiving does it drop the candidate and release
 * a preparation started from the clipboard. A failure shows the exception message or a fallback.
 */
internal fun OrbCore.updateSettings(values: JSONObject) {
    try {
        changePreferences(values)
        if (!receiving) {
            candidate = null
            if (preparationOrigin == "clipboard") releasePreparation()
        }
        message = "设置已保存"
    } catch (e: Exception) {
        message = e.message ?: "设置没有保存，请重试"
    }
}

internal fun OrbCore.inspectClipboard(text: String) {
    // Does nothing while not receiving.
    if (!receiving) return
    // 只保留能识别来源的链接，并跳过列表里尚未停止的同一任务
    val inputs = OrbInputParser.parse(text)
        .filter {
            val uri = URI(it.url)
            // A link is kept if the share-link parser recognizes it, it maps to a worker site, its
            // host is pixiv or one of the two GitHub hosts, or its path ends in a listed
            // extension, case-insensitively. The next filter drops links whose url and intent
            // equal those of an existing item whose status differs from the escaped literal.
            ShareLinkParser.parse(it.text) != null ||
                orbWorkerSite(it.url) != null ||
                uri.host == "pixiv.net" || uri.host.endsWith(".pixiv.net") ||
                uri.host in listOf("github.com", "raw.githubusercontent.com") ||
                uri.path.orEmpty().contains(
                    Regex("""\.(mp4|mkv|webm|mov|mp3|m4a|flac|wav|jpg|jpeg|png|webp|gif|zip|rar|7z|pdf|exe|msi|apk|bin)$""", RegexOption.IGNORE_CASE)
                )
        }
        .filterNot { input ->
            items.any { it.url == input.url && it.intent == input.intent && it.status != "\u5df2\u505c\u6b62" }
        }
    // With nothing left, only the preparation is released; the existing candidate is left as it
    // is.
    if (inputs.isEmpty()) {
        releasePreparation()
        return
    }
    // With autoDownload on, the text is submitted at once and no candidate is built.
    if (settings.optBoolean("autoDownload")) {
        submit(text, true)
        return
    }
    // Order matters: links a and b with intents i1 and i2 give "a:i1|b:i2".
    val signature = inputs.joinToString("|") { "${it.url}:${it.intent}" }
    // Copying the same links again refreshes only the text and the id, so an accept sent with the
    // old id is ignored and no new preparation starts.
    if (signature == candidateSignature && candidate != null) {
        candidateText = text
        candidate?.put("id", UUID.randomUUID().toString())
        return
    }
    candidateSignature = signature
    candidateText = text
    val platform = runCatching { URI(inputs.first().url).host }.getOrDefault("\u94fe\u63a5")
    // The trace is marked "detected" before prepareInput, so the preparation is timed from
    // detection.
    val trace = latency.start().also { it.mark("detected") }
    prepareInput(text, true, trace)
    // For three links, count is 3, the title uses the plural form, and text holds the three URLs
    // on separate lines.
    candidate = JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("title", if (inputs.size > 1) "发现 ${inputs.size} 个可获取链接" else "发现一份可获取内容")
        .put("count", inputs.size)
        .put("platform", platform.removePrefix("www."))
        .put("text", inputs.joinToString("\n") { it.url })
}

internal fun OrbCore.acceptCandidate(expectedId: String? = null) {
    // A null expectedId accepts whatever candidate is pending.
    if (expectedId != null && candidate?.optString("id") != expectedId) return
    // The candidate state is cleared before submit, so nothing can accept the same text twice.
    val text = candidateText; candidate = null; candidateText = ""
    if (text.isNotBlank()) submit(text)
}

internal fun OrbCore.dismissCandidate(expectedId: String? = null) {
    if (expectedId != null && candidate?.optString("id") != expectedId) return
    releasePreparation()
    candidate = null; candidateText = ""
}

internal fun OrbCore.refreshAccounts() {
    scope.launch {
        // loadAccountRows runs on IO and the result is assigned back in the scope's context. Each
        // call launches its own coroutine.
        accounts = JSONArray(withContext(Dispatchers.IO) { loadAccountRows(this@refreshAccounts) })
    }
}

internal fun orbAccountMatches(platform: String, url: String): Boolean {
    // A parse failure or a missing host leaves the host empty, and then no domain matches.
    val host = runCatching { URI(url).host.lowercase() }.getOrDefault("")
    if (platform.startsWith("share:") && ShareLinkParser.parse(url)?.platform?.name == platform.substringAfter(':')) return true
    // site: keys use the worker domain table, and some keys have explicit lists. The rest use the
    // target's host, so share:QUARK matches pan.quark.cn and its subdomains but not quark.cn.
    val domains = when {
        platform.startsWith("site:") -> orbWorkerSiteDomains[platform.substringAfter(':')].orEmpty()
        platform == "video:BILIBILI" -> listOf("bilibili.com", "b23.tv")
        platform == "video:XHS" -> listOf("xiaohongshu.com", "xhslink.com")
        platform == "video:DOUYIN" -> listOf("douyin.com")
        platform == "share:PAN123" -> ShareLinkParser.pan123Domains
        platform == "share:C139" -> listOf("139.com", "10086.cn")
        platform == "site:x" -> listOf("x.com", "twitter.com")
        platform == "site:facebook" -> listOf("facebook.com", "fb.watch")
        platform == "site:youtube" -> listOf("youtube.com", "youtu.be")
        else -> orbAccountTargets.firstOrNull { it.platform == platform }?.url?.let {
            listOf(URI(it).host.removePrefix("www."))
        }.orEmpty()
    }
    return domains.any { host == it || host.endsWith(".$it") }
}

internal fun OrbCore.accountAction(action: String, platform: String) {
    // Unknown platform keys are ignored.
    val target = orbAccountTargets.firstOrNull { it.platform == platform } ?: return
    if (platform == "share:BAIDU") {
        // 退出前先结束正在进行的来源下载
        if (action == "accountRemove") scope.launch {
            try {
                // Active jobs are listed first. Each gets a cancel sent to the browser client when
                // it has a key, is awaited until cancelled, and is then cleaned up by
                // cancelOfficial. Only after that come logout, the preference reset and the
                // persist. Any exception leaves a retry message, and the refresh runs either way.
                val activeOfficial = items.filter { it.officialJob?.isActive == true }
                activeOfficial.forEach {
                    it.officialKey?.let { key -> OrbNativeBrowser.client.officialControl(key, "cancel") }
                    it.officialJob?.cancelAndJoin(); cancelOfficial(it)
                }
                OrbNativeBrowser.client.officialLogout()
                changePreferences(JSONObject().put("officialBaiduLogin", false))
                accountStates[platform] = "未登录"; persistLibrary()
            } catch (e: Exception) {
                accountStates[platform] = "未能退出，请先结束来源下载后重试"
            }
            refreshAccounts()
        }
        else { openOfficial(OrbItem(url = target.url), true); accountStates[platform] = "正在确认登录"; refreshAccounts() }
        return
    }
    // Blocked sources refuse login and checks, but removal still goes ahead.
    if (action != "accountRemove" && SourceProtection.current.blocked(target.url)) { accountStates[platform] = SourceProtection.current.message(target.url); refreshAccounts(); return }
    // Login prefers the first item with status 需要处理 that matches this platform and resumes it,
    // otherwise it uses the target's page.
    if (action == "accountLogin") { val source = items.firstOrNull { it.status == "需要处理" && orbAccountMatches(platform, it.url) }; login(source ?: OrbItem(url = target.url), accountPlatform = platform, resume = source != null); return }
    scope.launch {
        // The state is shown as checking before the IO check starts, and the final refresh shows
        // the result or the retry hint.
        accountStates[platform] = "正在检查"; refreshAccounts()
        try { withContext(Dispatchers.IO) { accountActionCheck(action, platform, this@accountAction, target) } }
        catch (e: Exception) { accountStates[platform] = "暂未确认，请稍后检查" }
        refreshAccounts()
    }
}

internal fun joinRetryBatch(items: List<OrbItem>, batch: MutableList<String>, item: OrbItem) {
    if (item.id in batch) return
    // If no batch member is still in one of the five escaped statuses, the batch restarts. With
    // [a, b] both finished, adding c gives [c]. A repeated id is ignored.
    if (items.none { it.id in batch && it.status in listOf("\u8bc6\u522b\u4e2d", "\u83b7\u53d6\u4e2d", "\u6392\u961f\u4e2d", "\u7b49\u4f60\u9009\u62e9", "\u5df2\u6682\u505c") }) batch.clear()
    batch += item.id
}

internal fun OrbItem.applyTransferProgress(event: JSONObject) {
    status = "\u83b7\u53d6\u4e2d"
    val total = event.optLong("total")
    val done = event.optLong("done")
    // Counts change only when the event carries a positive total or done, so an all-zero event
    // keeps the previous counts.
    if (total > 0L || done > 0L) {
        bytesTotal = total
        bytesDone = done
    }
    // Speed is truncated to a whole number, and a negative value becomes 0.
    speed = event.optDouble("speed", 0.0).toLong().coerceAtLeast(0L)
    // done 25 and total 100 give 0.25. An unknown total gives -1.
    progress = if (bytesTotal > 0L) bytesDone.toFloat() / bytesTotal else -1f
    detail = event.optString("message", "\u83b7\u53d6\u4e2d")
}
