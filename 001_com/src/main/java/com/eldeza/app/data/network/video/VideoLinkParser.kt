/*
 * Maps pasted text to a DetectedVideoLink by delegating recognition to LinkRecognizer.video. It
 * then converts the match's platform string to VideoPlatform and its kind into the form the
 * parsers expect.
 */
package com.eldeza.app.data.network.video

import com.talnoro.core.LinkRecognizer

/**
 * 从用户粘贴的一段文本里识别出受支持的视频链接，识别本身交给 [LinkRecognizer.video]。
 */
object VideoLinkParser {
    /** 无状态：仅是「该字符串能否识别成受支持的视频链接」。识别细节承袭 [LinkRecognizer.video]。 */
    fun looksLikeVideoLink(text: String): Boolean = parse(text) != null

    fun parse(text: String): DetectedVideoLink? {
        val match = LinkRecognizer.video(text) ?: return null
        // 抖音的 "note" 按 "video" 处理，其余 kind 原样保留。
        val kind = if (match.platform == "DOUYIN" && match.kind == "note") "video" else match.kind
        return DetectedVideoLink(
            platform = VideoPlatform.valueOf(match.platform),
            kind = kind,
            id = match.id,
            url = match.url,
            isShortLink = match.short,
        )
    }
}
