package com.eldeza.app.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.update.UpdateChecker
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request

/**
 * 真正执行下载+解码的逻辑（每次请求受并发信号量限制）。
 *
 * 下载链路：**镜像优先 → 原地址兜底**
 *  - 仅当 `mirrorPrefix` 非空白且 `isGitHubDomain(url)` **成立**
 *    → 先请求 [UpdateChecker.mirrorUrl] 生成的镜像 URL。
 *  - 若镜像地址请求**失败**、响应为空或解码失败，自动**回退**到原始的 [url] 再试一次。
 *  - 未配置 `mirrorPrefix` / 该 URL 不是 GitHub 域名 → 只请求原地址。
 *
 * 请求过程中的异常会被吞掉并尝试下一个候选地址。
 *
 * @param url 图片 URL
 * @return 解码成功返回 [ImageBitmap]；所有候选地址都失败返回 null
 */
suspend fun fetchAndDecode(url: String): ImageBitmap? {
    // A cache hit returns before any permit is taken or request sent.
    cached(url)?.let { return it }
    // 是否走“镜像优先 → 原地址兜底”策略：配置了前缀 && 该 URL 是 GitHub 域名
    val tryMirror = mirrorPrefix?.isNotBlank() == true && isGitHubDomain(url)
    val urlIsSvg = isSvgUrl(url)
    // 候选地址序列：先镜像、失败再原地址；不走镜像时只请求原地址。
    val candidates = buildList {
        // tryMirror is true only when mirrorPrefix is non-null, so the !! holds here.
        if (tryMirror) add(UpdateChecker.mirrorUrl(url, mirrorPrefix!!))
        add(url)
    }
    val client = HttpClients.downloadClient()
    for (candidate in candidates) {
        val actualBytes = runCatching {
            // The permit covers only the network call; decoding below runs outside it, so slow
            // decodes don't block other downloads.
            semaphore.withPermit {
                val request = Request.Builder()
                    .url(candidate)
                    .header("User-Agent", "YunX-Desktop")
                    .build()
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val body = resp.body ?: return@use null
                    // Read the whole body before use closes the response.
                    val b = body.bytes()
                    val ct = body.contentType()?.toString().orEmpty()
                    Payload(b, ct)
                }
            }
        }.getOrNull() ?: continue
        val bytes = actualBytes.bytes
        if (bytes.isEmpty()) continue
        // SVG 判定：URL 看起来是 SVG 直接判；否则回退到 Content-Type
        val isSvg = urlIsSvg || actualBytes.contentType.contains("svg", ignoreCase = true)
        decode(bytes, isSvg)?.let {
            // Cache under the original url, not the candidate, so a mirror hit serves later
            // lookups of the original.
            put(url, it.image, it.naturalSize)
            return it.image
        }
    }
    return null
}
