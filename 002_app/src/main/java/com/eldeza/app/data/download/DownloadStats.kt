package com.eldeza.app.data.download

/**
 * 引擎侧实时统计输出，随 [DownloadProgress.stats] 透传给 UI。
 *
 * 字段为统一定义，每个引擎按能力填充其中子集，未填充字段保留默认值：
 * - **分块下载**：[chunkCount] 为并发分块数；合并阶段还会填充 [mergePercent]；
 *   [speed] / [remainMillis] 为 -1 表示未知。
 * - **BT**：种子 / 节点数、校验态（[verifying]）及 [speed] / [remainMillis]
 *   （[totalPeers] 为 peers 总数）。
 */
data class DownloadStats(
    /** 下载速度 bytes/s；-1 表示未知。 */
    val speed: Long = 0,
    /** 预计剩余毫秒；-1 表示未知。 */
    val remainMillis: Long = -1,
    /** 分块并发数：1 单线程，≥2 多分块。 */
    val chunkCount: Int = 1,
    /** 合并阶段进度 0-100；-1 表示非合并阶段。 */
    val mergePercent: Int = -1,
    /** 是否正处于 BT 文件校验阶段。 */
    val verifying: Boolean = false,
    /** 当前连接的种子数；-1 表示未知。 */
    val seeds: Int = -1,
    /** 当前连接的 leecher（下载中节点）数；-1 表示未知。 */
    val peers: Int = -1,
    /** 总节点数；-1 表示未知。 */
    val totalPeers: Int = -1,
)
