package com.eldeza.app.data.network

/** 从文本里识别出的网盘分享：分享 id、提取码（没有时为 null）与所属网盘。 */
data class ParsedShare(
    val id: String,
    val pwd: String?,
    val platform: SharePlatform,
)
