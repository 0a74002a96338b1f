package com.eldeza.app.data.network.model

/** 网盘容量（字节）。 */
data class QuotaInfo(
    val totalBytes: Long,
    val usedBytes: Long,
)
