package com.eldeza.app.data.network.model

/**
 * 一个文件的下载直链。[newPugs] 是免登录下载时服务端刷新的设备会话；[cleanupDirFid] 是为取链
 * 转存进网盘的临时文件夹，下载后要删掉，没有时为 null。
 */
data class DownloadLink(
    val fid: String,
    val fileName: String,
    val downloadUrl: String,
    val size: Long,
    val newPugs: String? = null,
    val cleanupDirFid: String? = null,
)
