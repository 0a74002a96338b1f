/*
 * Keeps a pause table per source so callers can stop contacting a site after it rate-limits or
 * reports risk. A source is a host suffix computed by source, so subdomains of one site share one
 * entry. Pauses are recorded through rateLimit, restrict or observeMessage, and read through
 * check, blocked and blockedOfficialPage before requests; current is one shared instance. Pauses
 * only ever extend, because restrict keeps the later time.
 */
package com.eldeza.app.data.network

import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

/**
 * 来源保护：某个来源（网盘 / 站点，按其主域名区分）限流或提示风险后，暂停对它的访问，
 * 暂停期间 [check] 直接抛 [SourceProtectionException]，不再向该来源发请求。
 *
 * 限流（HTTP 429、人机验证）暂停到给定时间；强风控（账号风险、封禁）无限期暂停，
 * 这时连官网页面也不再打开（[blockedOfficialPage]），直到程序重启。
 */
class SourceProtection {
    /** 来源 → 暂停到的时刻（毫秒）；[Long.MAX_VALUE] 为无限期。 */
    private val pausedUntil = ConcurrentHashMap<String, Long>()

    /** 来源已暂停时抛 [SourceProtectionException]。 */
    fun check(url: String) {
        if (blocked(url)) throw SourceProtectionException(message(url))
    }

    /**
     * An unknown source reads 0 and is never blocked. Timed pauses lapse by the clock; entries are
     * never removed.
     */
    fun blocked(url: String): Boolean = (pausedUntil[source(url)] ?: 0L) > System.currentTimeMillis()

    /** 只有无限期暂停（强风控）才拦下官网页面。 */
    fun blockedOfficialPage(url: String): Boolean = pausedUntil[source(url)] == Long.MAX_VALUE

    fun message(url: String): String {
        val source = source(url)
        val until = pausedUntil[source] ?: 0L
        // An infinite pause is tested first. A timed pause shows its end as HH:mm in the system
        // zone, and an expired or missing pause gets the bare text.
        return when {
            until == Long.MAX_VALUE -> "来源访问已暂停：$source 提示账号或网络存在风险，请先在官网确认账号状态"
            until > System.currentTimeMillis() ->
                "来源访问已暂停：$source 访问过于频繁，${TIME.format(Instant.ofEpochMilli(until))} 后再试"
            else -> "来源访问已暂停"
        }
    }

    /** 暂停到 [untilEpochMs]；已有更晚的暂停时保留更晚的。 */
    fun restrict(url: String, untilEpochMs: Long) {
        // maxOf means a later rate limit can never shorten an infinite pause.
        pausedUntil.merge(source(url), untilEpochMs, ::maxOf)
    }

    /** 按 Retry-After（秒数或 HTTP 日期）暂停，缺省 15 分钟，至少 1 分钟。 */
    fun rateLimit(url: String, retryAfter: String?) {
        val now = System.currentTimeMillis()
        val value = retryAfter?.trim().orEmpty()
        // Retry-After "120" gives now + 120000 ms, and an RFC 1123 date is used as given. Anything
        // else, including null, means 15 minutes. The floor then lifts short values, so "10"
        // becomes one minute.
        val until = value.toLongOrNull()?.let { now + it * 1000 }
            ?: runCatching { DateTimeFormatter.RFC_1123_DATE_TIME.parse(value, Instant::from).toEpochMilli() }.getOrNull()
            ?: (now + DEFAULT_PAUSE_MS)
        restrict(url, until.coerceAtLeast(now + MIN_PAUSE_MS))
    }

    /** 从错误提示里识别风控 / 限流，并照此暂停来源。 */
    fun observeMessage(url: String, message: String) {
        when {
            // Strong risk is tested first, so a message with both kinds of marker pauses the
            // source forever.
            strongRisk(message) -> restrict(url, Long.MAX_VALUE)
            challenge(message) || RATE_MARKERS.any { message.contains(it, ignoreCase = true) } -> rateLimit(url, null)
        }
    }

    companion object {
        val current = SourceProtection()

        /** 同时进行的官网下载数。 */
        const val OfficialDownloadLimit = 2

        private const val DEFAULT_PAUSE_MS = 15 * 60 * 1000L
        private const val MIN_PAUSE_MS = 60 * 1000L
        private val TIME = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

        private val RISK_MARKERS = listOf("账号存在风险", "账号异常", "账号已被封禁", "账号被封", "账号已冻结", "违规操作", "account is banned")
        private val CHALLENGE_MARKERS = listOf("人机验证", "安全验证", "滑块验证", "请完成验证", "访问验证", "verify you are human")
        private val RATE_MARKERS = listOf("频繁", "限流", "风控", "too many requests", "rate limit")

        /**
         * Matches baidu.com and any subdomain, comparing the lowercased host.
         */
        fun isBaidu(url: String): Boolean = host(url).let { it == "baidu.com" || it.endsWith(".baidu.com") }

        /** 错误本身或其原因链中有 [SourceProtectionException]。 */
        fun isProtection(error: Throwable): Boolean = generateSequence(error) { it.cause }.any { it is SourceProtectionException }

        fun strongRisk(body: String): Boolean = RISK_MARKERS.any { body.contains(it, ignoreCase = true) }

        fun challenge(body: String): Boolean = CHALLENGE_MARKERS.any { body.contains(it, ignoreCase = true) }

        private fun host(url: String): String =
            runCatching { URI(url.trim()).host?.lowercase() }.getOrNull().orEmpty()

        /** 主域名：pan.quark.cn → quark.cn，a.b.com.cn → b.com.cn。 */
        private fun source(url: String): String {
            // Example: pan.quark.cn splits into pan, quark, cn and keeps quark.cn. In a.b.com.cn
            // the second-last label is com, so three labels are kept, giving b.com.cn. A URL with
            // no host yields "", which all such URLs share.
            val labels = host(url).split('.').filter { it.isNotEmpty() }
            if (labels.size <= 2) return labels.joinToString(".")
            val keep = if (labels[labels.size - 2] in setOf("com", "net", "org", "gov", "edu")) 3 else 2
            return labels.takeLast(keep).joinToString(".")
        }
    }
}
