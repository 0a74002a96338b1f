package com.eldeza.app.data.download

import java.net.URI
import java.util.Locale

/**
 * Small pure validators for guest range requests. A URL is accepted only for an
 * https official download host on the default port without userinfo, and only
 * within a per-platform size window.
 */
object GuestRangePolicy {
    fun oneBoundedRange(url: String, platform: String, total: Long): Boolean {
        // Both ends are inclusive. Quark allows 5,242,880 to 52,428,800 bytes, pan123 allows
        // 1,500,000 to 6,000,000, and any other platform is rejected.
        val allowed = when (platform) {
            "quark" -> total in (5L * 1024 * 1024) until (50L * 1024 * 1024 + 1)
            "pan123" -> total in 1_500_000L until (6_000_000L + 1)
            else -> false
        }
        if (!allowed) return false
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        // A port of -1 means the URL names no port.
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.userInfo != null ||
            uri.port !in listOf(-1, 443)
        ) {
            return false
        }
        return if (platform == "pan123") {
            // only the 123 Pan v3 download host layout is accepted
            Regex("""123-(?:[0-9]{1,3}-){2}[0-9]{1,3}-v3\.pd1\.cjjd19\.com""")
                .matches(host)
        } else {
            // matches() needs the whole host to fit, so a longer host that only contains this
            // pattern is rejected.
            Regex("""dl-guest-[a-z0-9-]+\.drive\.quark\.cn""")
                .matches(host)
        }
    }

    // Stagger a new pool's first request by up to eight x25ms per worker index.
    fun firstRequestDelay(workerIndex: Int, firstRequest: Boolean): Long =
        if (firstRequest) workerIndex.coerceIn(0, 8) * 25L else 0L
}
