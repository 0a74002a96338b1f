package com.eldeza.app.data.download

/** 下载动态进度。 */
data class DownloadStats(
    val speed: Long = 0L,
    val remainMillis: Long = -1L,
    val chunkCount: Int = 1,
    val mergePercent: Int = -1,
    val verifying: Boolean = false,
    val segmentProgress: Float? = null,
)
