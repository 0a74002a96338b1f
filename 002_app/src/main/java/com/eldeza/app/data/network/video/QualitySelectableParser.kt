/*
 * An optional parser extension that also takes a quality number qn.
 */
package com.eldeza.app.data.network.video

/**
 * 支持按清晰度解析的扩展接口（可选）。
 */
interface QualitySelectableParser {

    suspend fun parseWithQuality(
        link: DetectedVideoLink,
        cookie: String,
        qn: Int?
    ): VideoParseResult
}
