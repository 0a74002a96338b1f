/*
 * Packs diagnostic logs into a ZIP off the calling thread, reveals the file on the desktop, and
 * reports the outcome through a snackbar.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.util.DesktopActions
import com.eldeza.app.util.LogExporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 导出诊断日志：
 *  在 IO 线程把日志压成 ZIP（LogExporter.exportDiagnosticZip），再用 DesktopActions.revealFile 展示出来，
 *  结果通过 Snackbar 提示。
 */
suspend fun exportDiagnosticLog() {
    // Zipping runs on Dispatchers.IO; a null result is treated as having no logs to export.
    val zip = withContext(Dispatchers.IO) { LogExporter.exportDiagnosticZip() }
    if (zip != null) {
        val ok = DesktopActions.revealFile(zip.absolutePath)
        if (ok) SnackbarController.show("诊断日志已打包（${zip.name}）")
        else SnackbarController.show("暂时没有可导出的诊断日志")
    } else {
        SnackbarController.show("暂时没有可导出的诊断日志")
    }
}
