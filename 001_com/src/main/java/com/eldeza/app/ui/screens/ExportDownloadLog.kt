package com.eldeza.app.ui.screens

import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.DownloadDebugLog
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.util.DesktopActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程导出当前任务的下载日志并定位导出的文件，结果用 Snackbar 提示。
 */
internal suspend fun exportDownloadLog(task: DownloadTaskEntity) {
    // File writing runs on the IO dispatcher; revealing the file and showing the snackbar continue
    // on the caller's context.
    val out = withContext(Dispatchers.IO) {
        DownloadDebugLog.exportToFile(task)
    }
    if (out != null) {
        val revealed = DesktopActions.revealFile(out.absolutePath)
        if (revealed) {
            SnackbarController.show("已导出完整下载日志（${out.name}）")
        } else {
            // A file that was exported but could not be revealed is still reported as exported,
            // with its full path.
            SnackbarController.show("已导出完整下载日志（${out.absolutePath}），但无法打开所在位置")
        }
    } else {
        SnackbarController.show("导出失败，请稍后重试")
    }
}
