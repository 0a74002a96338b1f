package com.eldeza.app.data.download

/** 下载动态进度。 */
data class DownloadStats(
    val speed: Long = 0L,
    val remainMillis: Long = -1L,
    val chunkCount: Int = 1,
    val mergePercent: Int = -1,
    val verifying: Boolean = false,
    val segmentProgress: Float? = null,
    /** BT：当前连接的种子数；-1 表示未知。 */
    val seeds: Int = -1,
    /** BT：当前连接的下载中节点数；-1 表示未知。 */
    val peers: Int = -1,
    /** BT：总节点数；-1 表示未知。 */
    val totalPeers: Int = -1,
)
