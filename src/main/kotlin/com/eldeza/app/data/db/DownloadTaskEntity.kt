package com.eldeza.app.data.db

/**
 * One download task (table `download_task`). id 0 means not inserted yet; the insert assigns it.
 *
 * [status]: 0 排队, 1 下载中, 2 暂停, 3 完成, 4 失败.
 */
data class DownloadTaskEntity(
    val id: Long = 0L,
    val url: String,
    /** May hold `dir/` segments for a folder download. */
    val fileName: String,
    /** The finished file; empty until the task completes. */
    val savePath: String = "",
    /** Folder chosen for this task; empty = the download folder in the settings. */
    val saveDir: String = "",
    val status: Int = 0,
    /** -1 while unknown. */
    val totalSize: Long = -1L,
    val downloadedSize: Long = 0L,
    /** Bytes per second over the whole run, set on completion. */
    val avgSpeed: Long = 0L,
    val headers: Map<String, String> = emptyMap(),
    /** Platform key or source kind (e.g. `web_hls`), used for thread settings and routing. */
    val platform: String = "",
    val referer: String = "",
    /** Connections for this task; 0 = the setting for its platform/host. */
    val threads: Int = 0,
    /** DASH audio track merged into the video after download; empty = none. */
    val mergeAudioUrl: String = "",
    val audioHeaders: Map<String, String> = emptyMap(),
    /** Video part of a motion photo; empty = none. */
    val motionUrl: String = "",
    val fallbackUrl: String = "",
    /** The link the user gave (share or page link) before it was resolved to [url]. */
    val originalUrl: String = "",
    /** Chunk plan of a ranged download, "chunks=… total=… main=…"; empty = not planned yet. */
    val chunkPlan: String = "",
    /** Temp file of a direct-write download; empty = none. */
    val directPart: String = "",
    val directChunkSize: Long = 0L,
    /** Task id in the external engine; empty = built-in engine. */
    val engineTaskId: String = "",
    val createTime: Long = System.currentTimeMillis(),
)
