/*
 * Reads and writes the system clipboard through AWT, as plain text or as a file list, and reports
 * the Windows clipboard sequence number through user32 via JNA. The native library is loaded
 * lazily inside sequence(), after the Windows check, so other platforms never load it.
 */
package com.eldeza.app.orb

import com.sun.jna.Native
import com.sun.jna.Platform

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File

/** 系统剪贴板读写封装（AWT + user32 GetClipboardSequenceNumber） */
internal object OrbSystemClipboard {
    private val user32: OrbClipboardUser32 by lazy { loadUser32() }

    fun read(): String {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        return if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
            // An empty string is returned both when no text flavor is offered and when the data is
            // not a String, so callers cannot tell an empty clipboard from empty text.
            clipboard.getData(DataFlavor.stringFlavor) as? String ?: ""
        } else {
            ""
        }
    }

    fun write(text: String) {
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(text), null)
    }

    fun writeFiles(files: List<File>) {
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(FileListTransferable(files), null)
    }

    fun sequence(): Long? {
        if (!Platform.isWindows()) return null
        // The mask reads the native 32-bit value as unsigned, so an Int of -1 becomes 4294967295
        // rather than a negative Long.
        val value = user32.GetClipboardSequenceNumber().toLong() and 0xffffffffL
        // Zero is reported as null, the same result non-Windows platforms get.
        return value.takeIf { it != 0L }
    }

    private fun loadUser32(): OrbClipboardUser32 =
        Native.load("user32", OrbClipboardUser32::class.java)
}
