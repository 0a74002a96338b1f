/*
 * Tracks per-platform login state for items: the platform each item was last offered, the
 * platforms with a login in progress, and the items queued on each platform with the action
 * revision they had when queued. Callers use automatic or begin to decide whether to start a
 * login, drain the queue with takeWaiting, and clear the platform with end. The companion
 * classifies error messages and cookie sets.
 */
package com.eldeza.app.orb

import org.json.JSONObject
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.WeakHashMap

/**
 * Coordinates automatic login requests per source: an item is offered a login only once
 * per source, and items arriving while a login for that source is active are kept waiting.
 */
class OrbSourceLoginFlow {
    /**
     * Weak keys let unreferenced items drop out; an item is refused again for the same platform
     * until it is offered a different one in between.
     */
    private val offered = WeakHashMap<OrbItem, String>()
    private val active = LinkedHashSet<String>()
    private val waiting = LinkedHashMap<String, MutableMap<OrbItem, Long>>()

    fun automatic(platform: String, enabled: Boolean, item: OrbItem): Boolean {
        // put returns the previous platform, so a repeat offer is refused but still recorded.
        if (!enabled || platform !in orbLoginEntries || offered.put(item, platform) == platform) return false
        waiting.getOrPut(platform) { LinkedHashMap() }[item] = item.actionRevision
        // The item is queued either way; true only when no login for this platform is already
        // running.
        return platform !in active
    }

    fun begin(platform: String, item: OrbItem): Boolean {
        offered[item] = platform
        // add returns false when the platform is already active, so the item joins the queue
        // instead of starting a second login.
        if (!active.add(platform)) {
            waiting.getOrPut(platform) { LinkedHashMap() }[item] = item.actionRevision
            return false
        }
        return true
    }

    fun takeWaiting(platform: String): Map<OrbItem, Long> = waiting.remove(platform).orEmpty()

    fun end(platform: String) {
        active.remove(platform)
        waiting.remove(platform)
    }

    fun discard(platform: String, item: OrbItem) {
        waiting[platform]?.apply {
            remove(item)
            // Empty queues are removed so only platforms with waiting items stay in the map.
            if (isEmpty()) waiting.remove(platform)
        }
    }

    companion object {
        fun authenticationRequired(message: String): Boolean {
            if (message.contains("平台要求登录或验证")) return true
            if (
                message.contains("下载需要先登录") &&
                message.contains("（未登录仅能浏览文件列表）")
            ) return true
            return listOf(
                "请先登录115网盘",
                "请先登录123云盘",
                "请先登录迅雷网盘",
                "迅雷登录已过期，请重新登录",
                "登录态缺少账号信息，请重新登录",
                "请先登录夸克网盘再下载",
                "该分享需要登录夸克网盘后才能下载",
                "夸克登录态已失效，请到「网盘」页重新登录",
                "该分享需要登录 UC 网盘后才能下载",
                "请先登录 UC 网盘再下载",
                "登录已过期，请重新登录115网盘",
                "登录态缺少用户标识，请重新登录115网盘",
                "此文件需要登录123云盘后下载"
            ).any(message::contains)
        }

        fun youtubeSession(
            cookies: Collection<JSONObject>,
            now: Long = System.currentTimeMillis() / 1000
        ): Boolean {
            return cookies.any { cookie ->
                OrbLoginPolicy.domainMatches(cookie.optString("domain"), listOf("youtube.com")) &&
                    cookie.optString("name") in setOf("SID", "__Secure-1PSID", "__Secure-3PSID") &&
                    cookie.optString("value").isNotBlank() &&
                    (cookie.optLong("expires", -1L) <= 0L || cookie.optLong("expires") > now)
            }
        }
    }
}
