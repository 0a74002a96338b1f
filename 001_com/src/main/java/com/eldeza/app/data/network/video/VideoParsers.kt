/*
 * Registry of the parser objects, keyed by the platform each one reports. supportedPlatforms sorts
 * stably on needsLogin, so platforms that need no login come first and each group keeps list
 * order.
 */
package com.eldeza.app.data.network.video

/** 所有解析器的注册表：按平台取对应的解析器。 */
object VideoParsers {
    val all: List<VideoParser> = listOf(
        DouyinParser,
        KuaishouParser,
        WeiboParser,
        AcFunParser,
        BilibiliParser,
        XhsParser,
        PixivParser,
    )

    /**
     * If two parsers report the same platform, associateBy keeps the last one.
     */
    private val byPlatform: Map<VideoPlatform, VideoParser> = all.associateBy { it.platform }

    /**
     * Returns null for a platform that no registered parser reports.
     */
    fun of(platform: VideoPlatform): VideoParser? = byPlatform[platform]

    /** 支持的平台列表（无需登录的平台在前）。 */
    val supportedPlatforms: List<VideoPlatform> get() = all.map { it.platform }.sortedBy { it.needsLogin }
}
