/*
 * Holds one file or folder from a drive or share listing; isFolder mirrors isdir.
 */
package com.eldeza.app.data.network.model

/**
 * 网盘 / 分享里的一个文件或文件夹。[createTime] 是接口给的时间文本（各网盘格式不一）。
 */
data class ShareFile(
    val fid: String,
    val fname: String,
    val fsize: Long,
    val isdir: Boolean,
    val pdirFid: String = "",
    val fidToken: String = "",
    val createTime: String = "",
) {
    val isFolder: Boolean get() = isdir
}
