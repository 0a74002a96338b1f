package com.eldeza.app.data.network.video

/**
 * 平台解析器契约：每个平台独立实现，外部按 [platform] 路由。
 * parse 负责把分享链接变成 [VideoParseResult]。
 */
interface VideoParser {
    val platform: VideoPlatform

    /**
     * Parse failures surface as VideoParseException, which callers should catch.
     */
    @Throws(VideoParseException::class)
    suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult

    /** 默认实现：cookie 去空白后非空返回空串，否则返回 null */
    suspend fun validateCookie(cookie: String): String? = if (cookie.trim().isNotBlank()) "" else null
}
