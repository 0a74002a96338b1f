package com.eldeza.app.data.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Checks every request against the source protection. Unless [network] is set,
 * it also detects HTTP 429, challenge and strong-risk responses and pauses the
 * matching source when it receives them.
 */
class SourceProtectionInterceptor(
    private val protection: SourceProtection = SourceProtection.current,
    private val network: Boolean = false,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url.toString()
        protection.check(url)
        val response = chain.proceed(chain.request())
        if (network) return response
        val contentType = response.header("Content-Type").orEmpty()
        val path = chain.request().url.encodedPath
        val apiLike = path.contains(Regex("/(?:api|rest|account|clouddrive|orchestration|mcloud|open|v[0-9]+)(?:/|$)"))
        // Only inspect API-like or failed text responses that are not downloads or range requests.
        val json = (!response.isSuccessful || apiLike) &&
            (contentType.contains("json", true) || contentType.contains("text/html", true)) &&
            response.header("Content-Disposition").isNullOrBlank() &&
            chain.request().header("Range") == null
        // peekBody copies at most 16 KiB without consuming the body, so callers can still read it.
        val body = if (json) response.peekBody(16 * 1024).string() else ""
        val severe = SourceProtection.strongRisk(body)
        val challenged = SourceProtection.challenge(body)
        // A 429 always pauses the source; body markers count only for inspected responses.
        if (response.code == 429 || severe || challenged) {
            // Closed before throwing because the caller never receives this response.
            response.close()
            if (severe) {
                // Strong risk: restrict the source indefinitely.
                protection.restrict(url, Long.MAX_VALUE)
            } else {
                protection.rateLimit(
                    url,
                    if (challenged) "900" else response.header("Retry-After"),
                )
            }
            throw SourceProtectionException(protection.message(url))
        }
        return response
    }
}
