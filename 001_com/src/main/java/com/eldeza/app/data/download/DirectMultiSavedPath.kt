/*
 * Commits a part file into destDir under the location's final name and returns the saved path
 * string.
 */
package com.eldeza.app.data.download

import java.io.File

/** 提交分片文件到目标目录，返回保存后的路径字符串 */
private class DirectMultiSavedPath(
    private val part: File,
    private val destDir: File,
    private val loc: DownloadSaver.DirectPartLocation
) {
    operator fun invoke(): String = DownloadSaver.commitDirectPart(part, destDir, loc.finalName)
}
