/*
 * Loads a bitmap for one image URL on the IO dispatcher, returning the bitmap from
 * GitHubMarkdownImageTransformer's cache when it already has one. Otherwise it tries a mirrored
 * URL first, but only when a mirror prefix is set and shouldMirror accepts the URL, and then the
 * original URL. Each download holds the transformer's shared semaphore. The first candidate whose
 * response succeeds, has a non-empty body and decodes is cached and returned. If every candidate
 * fails, the result is null.
 */
package com.eldeza.app.ui.components

import androidx.compose.ui.graphics.ImageBitmap

import com.eldeza.app.data.network.GitHubDownloadUrl
import com.eldeza.app.data.network.HttpClients

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

internal class FetchAndDecode(private val url: String) {
    suspend fun fetch(): ImageBitmap? = withContext(Dispatchers.IO) {
        GitHubMarkdownImageTransformer.cachedBitmap(url)?.let { return@withContext it }
        val isSvgUrl = GitHubMarkdownImageTransformer.isSvgUrl(url)
        val mirror = GitHubMarkdownImageTransformer.mirrorPrefix
        val useMirror = !mirror.isNullOrBlank() && GitHubMarkdownImageTransformer.shouldMirror(url)
        // The mirrored URL is tried first, the original URL is the fallback.
        val candidates = buildList {
            if (useMirror) {
                add(GitHubDownloadUrl.mirrorUrl(url, GitHubMarkdownImageTransformer.mirrorPrefix!!))
            }
            add(url)
        }
        val client = HttpClients.downloadClient()
        for (candidate in candidates) {
            // Any exception, non-success status or missing body turns into null, and `continue`
            // then moves on to the next candidate.
            val payload = runCatching {
                // The permit is taken inside the try and released in finally, so a failed request
                // still gives it back.
                GitHubMarkdownImageTransformer.semaphore.acquire()
                try {
                    val request = Request.Builder()
                        .url(candidate)
                        .header("User-Agent", "YunX-Desktop")
                        .build()
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@use null
                        val body = response.body ?: return@use null
                        GitHubMarkdownImageTransformer.Payload(
                            bytes = body.bytes(),
                            contentType = body.contentType()?.toString().orEmpty(),
                        )
                    }
                } finally {
                    GitHubMarkdownImageTransformer.semaphore.release()
                }
            }.getOrNull() ?: continue
            if (payload.bytes.isEmpty()) continue
            // SVG decoding is chosen by the URL or by a content type such as "image/svg+xml".
            val svg = isSvgUrl || payload.contentType.contains("svg", ignoreCase = true)
            val decoded = GitHubMarkdownImageTransformer.decode(payload.bytes, svg) ?: continue
            // The bitmap is cached under the original url, not the mirror URL, so the cache check
            // at the top finds it next time.
            GitHubMarkdownImageTransformer.put(url, decoded.image, decoded.naturalSize)
            return@withContext decoded.image
        }
        null
    }
}
