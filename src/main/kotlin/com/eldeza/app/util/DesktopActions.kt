/*
 * Wraps the Swing and AWT calls the desktop app needs: file dialogs, opening folders, files and
 * links, and reading the clipboard. Each dialog runs through onEdt, which blocks the caller until
 * the user closes it and rethrows any exception on the caller's thread. Opening first tries
 * java.awt.Desktop and, when that fails, falls back to xdg-open on systems other than Windows. The
 * filter strings are turned into Swing file filters by applyFilters.
 */
package com.eldeza.app.util

import java.awt.Desktop
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.net.URI
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileFilter

/** Desktop integration: dialogs, the file manager, the browser and the clipboard. */
object DesktopActions {
    private const val TAG = "YunX-Desktop"

    fun bringWindowToFront(window: Frame?) {
        // A null window makes this a no-op.
        val w = window ?: return
        SwingUtilities.invokeLater {
            if (!w.isVisible) w.isVisible = true
            // Only the iconified bit is cleared, so other state such as maximized is kept.
            if (w.extendedState and Frame.ICONIFIED != 0) w.extendedState = w.extendedState and Frame.ICONIFIED.inv()
            w.toFront()
            w.requestFocus()
        }
    }

    fun pickDirectory(): String? = onEdt {
        val chooser = JFileChooser().apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
        // A cancelled dialog returns null.
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile?.absolutePath else null
    }

    /** [filters]: `label to "*.zip;*.exe"` pairs; the first is selected. */
    fun pickFile(filters: List<Pair<String, String>>): String? = onEdt {
        val chooser = JFileChooser()
        applyFilters(chooser, filters)
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile?.absolutePath else null
    }

    fun saveFile(
        suggestedName: String,
        title: String,
        filters: List<Pair<String, String>>,
        defaultExtension: String,
    ): String? = onEdt {
        val chooser = JFileChooser().apply {
            dialogTitle = title
            selectedFile = File(suggestedName)
        }
        applyFilters(chooser, filters)
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return@onEdt null
        val file = chooser.selectedFile ?: return@onEdt null
        // The default extension is added only when the chosen name has none. With "zip", "report"
        // becomes "report.zip", while "report.txt" stays as it is.
        if (file.extension.isEmpty() && defaultExtension.isNotEmpty()) "${file.absolutePath}.$defaultExtension"
        else file.absolutePath
    }

    fun openDirectory(path: String): Boolean {
        val dir = File(path)
        if (!dir.isDirectory) return false
        return open(dir)
    }

    /** Shows the file in the file manager (selected on Windows; its folder elsewhere). */
    fun revealFile(path: String): Boolean {
        val file = File(path)
        if (!file.exists()) return false
        if (WindowsTitleBar.isWindows) {
            // Success here means only that explorer.exe started, not that it found the file.
            return runCatching { ProcessBuilder("explorer.exe", "/select,", file.absolutePath).start() }.isSuccess
        }
        // On other systems the containing folder is opened instead; a path with no parent returns
        // false.
        return open(file.absoluteFile.parentFile ?: return false)
    }

    fun openUrl(url: String) {
        val ok = runCatching {
            Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) &&
                run { Desktop.getDesktop().browse(URI(url)); true }
        }.getOrDefault(false)
        // If both Desktop and xdg-open fail, only a warning is logged; no error reaches the
        // caller.
        if (!ok && !xdgOpen(url)) Log.w(TAG, "无法打开链接: $url")
    }

    /**
     * Returns null when the clipboard holds no text or cannot be read.
     */
    fun readClipboard(): String? = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
    }.getOrNull()

    private fun open(file: File): Boolean {
        val ok = runCatching {
            Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN) &&
                run { Desktop.getDesktop().open(file); true }
        }.getOrDefault(false)
        return ok || xdgOpen(file.absolutePath)
    }

    /**
     * Always false on Windows, where it is not tried.
     */
    private fun xdgOpen(target: String): Boolean =
        !WindowsTitleBar.isWindows && runCatching { ProcessBuilder("xdg-open", target).start() }.isSuccess

    private fun applyFilters(chooser: JFileChooser, filters: List<Pair<String, String>>) {
        val made = filters.map { (label, globs) ->
            val exts = globs.split(';').map { it.trim().removePrefix("*.").lowercase() }
            object : FileFilter() {
                /**
                 * Directories are always accepted so that the user can still move through folders.
                 */
                override fun accept(f: File) = f.isDirectory || "*" in exts || f.extension.lowercase() in exts
                override fun getDescription() = label
            }
        }
        // With no filters given, the chooser keeps its default all-files filter.
        if (made.isEmpty()) return
        chooser.isAcceptAllFileFilterUsed = false
        made.forEach(chooser::addChoosableFileFilter)
        chooser.fileFilter = made.first()
    }

    private fun <T> onEdt(block: () -> T): T {
        // Already on the event thread, the block runs directly, because invokeAndWait cannot be
        // called from that thread.
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        // The block's exception is captured so that getOrThrow rethrows it on the calling thread.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }
}
