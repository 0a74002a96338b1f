/*
 * Wraps a list of files as a clipboard payload that offers only the Java file-list flavor, so AWT
 * clipboard readers receive the files as a list.
 */
package com.eldeza.app.orb

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File

/** AWT 文件列表（Orb 复制用） */
internal class FileListTransferable(private val files: List<File>) : Transferable {
    override fun getTransferDataFlavors(): Array<DataFlavor> =
        arrayOf(DataFlavor.javaFileListFlavor)

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean =
        flavor == DataFlavor.javaFileListFlavor

    override fun getTransferData(flavor: DataFlavor): Any {
        if (!isDataFlavorSupported(flavor)) {
            throw UnsupportedFlavorException(flavor)
        }
        // toList returns a new list on each request, so a receiver that changes the result does
        // not change the stored files.
        return files.toList()
    }
}
