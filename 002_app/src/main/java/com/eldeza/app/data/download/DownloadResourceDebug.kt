package com.eldeza.app.data.download

/** 下载资源占用的调试快照（并发额度、活跃任务、堆内存、线程池）。 */
data class DownloadResourceDebug(
    val inflightCap: Int,
    val inflightUsed: Int,
    val activeTasks: Int,
    val heapUsed: Long,
    val heapMax: Long,
    val poolSize: Int,
    val poolActive: Int,
    val poolQueue: Int,
)
