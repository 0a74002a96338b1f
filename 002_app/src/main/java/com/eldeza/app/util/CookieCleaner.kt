/*
 * Removes CEF cookies whose domain equals, or is a subdomain of, any of the given domains. Both
 * entry points call visitAndDelete. It marks matching cookies for deletion inside the visitor
 * callback, then calls deleteCookies for the http and https URL of each domain. The suspend
 * version resumes once, when the visitor reports its last cookie or when the call throws, and
 * gives up after the timeout.
 */
package com.eldeza.app.util

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.cef.callback.CefCookieVisitor
import org.cef.misc.BoolRef
import org.cef.network.CefCookie
import org.cef.network.CefCookieManager

/**
 * Cookie 级强清除的工具类。
 *
 * 调 `visitAllCookies(CefCookieVisitor)` 遍历所有 cookie，在回调里
 * 按 domain 过滤，用 `BoolRef.set(true)` 标记删除；另外再按 http/https URL
 * 调 `deleteCookies` 兜底。
 *
 * 调用入口都被 Throwable 兜底，出错时静默跳过，应用不崩。
 */
object CookieCleaner {
    /** 发射后不管版本：调完立刻返回，不等待清理完成 */
    fun clearCookiesForDomains(domains: List<String>) {
        if (domains.isEmpty()) return
        try {
            visitAndDelete(domains) { }
        } catch (_: Throwable) { }
    }

    /** 等待版本：suspend，visitAllCookies 回调到齐再 resume，超时兜底返回 */
    suspend fun clearCookiesAndWait(domains: List<String>, timeoutMs: Long = 1500L) {
        if (domains.isEmpty()) return
        // If onFinished never fires, this returns null after timeoutMs (1500 by default), and the
        // caller goes on without an error.
        withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                try {
                    visitAndDelete(domains) {
                        // The isActive check keeps a late callback, after a timeout or a second
                        // call, from resuming a completed continuation.
                        if (cont.isActive) cont.resumeWith(Result.success(Unit))
                    }
                } catch (_: Throwable) {
                    if (cont.isActive) cont.resumeWith(Result.success(Unit))
                }
            }
        }
    }

    /**
     * 遍历全部 cookie，对 domain 匹配 [domains] 的调 `BoolRef.set(true)` 标记删除；
     * 迭代结束（count+1 >= total）时调 [onFinished]。
     * 拿不到全局 CookieManager 时直接调 [onFinished]。
     *
     * 之后再对每个域名的 http/https URL 调 deleteCookies，失败时忽略。
     */
    internal fun visitAndDelete(domains: List<String>, onFinished: () -> Unit) {
        val manager = CefCookieManager.getGlobalManager() ?: run {
            onFinished(); return
        }
        manager.visitAllCookies(object : CefCookieVisitor {
            override fun visit(cookie: CefCookie, count: Int, total: Int, delete: BoolRef): Boolean {
                // The leading dot is stripped and the text lowercased, so ".Example.com" compares
                // as "example.com".
                val d = (cookie.domain ?: "").removePrefix(".").lowercase()
                val match = domains.any { dom ->
                    val dl = dom.lowercase()
                    // With "example.com", the domain "a.example.com" matches by suffix, but
                    // "badexample.com" does not, because the suffix must include the dot.
                    d == dl || d.endsWith(".$dl")
                }
                if (match) {
                    try { delete.set(true) } catch (_: Throwable) { }
                }
                // count is zero-based, so with a total of 3 the visit at count 2 calls onFinished.
                if (count + 1 >= total) onFinished()
                return true
            }
        })
        // The URL-based deletions run after visitAllCookies returns, and each failure is ignored
        // on its own.
        domains.forEach { d ->
            runCatching { manager.deleteCookies("https://$d", null) }
            runCatching { manager.deleteCookies("http://$d", null) }
        }
    }
}
