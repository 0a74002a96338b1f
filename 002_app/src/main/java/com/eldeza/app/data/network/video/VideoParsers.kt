/*
 * Gathers the parser singletons and dispatches to them by platform. The lookup map is built once
 * from the list.
 */
package com.eldeza.app.data.network.video

/** 平台解析器注册表：把每个 [VideoParser] 实例按 [VideoPlatform] 汇集供外部派发 */
object VideoParsers {

    val all: List<VideoParser> = listOf(
        DouyinParser,
        KuaishouParser,
        WeiboParser,
        AcFunParser,
        BilibiliParser,
        XhsParser,
        PixivParser
    )

    /**
     * associateBy keeps the last parser if two parsers declare the same platform.
     */
    private val byPlatform: Map<VideoPlatform, VideoParser> = all.associateBy { it.platform }

    /**
     * Returns null when no listed parser declares that platform.
     */
    fun of(platform: VideoPlatform): VideoParser? = byPlatform[platform]

    /** 不需要登录的平台排在前面 */
    val supportedPlatforms: List<VideoPlatform> get() = all.map { it.platform }.sortedBy { it.needsLogin }
}
