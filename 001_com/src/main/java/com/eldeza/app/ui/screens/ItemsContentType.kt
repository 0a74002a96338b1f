/*
 * Turns a list index into the content type the given function assigns that ShareFile.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

internal class ItemsContentType(
    private val contentType: (ShareFile) -> Any?,
    private val items: List<ShareFile>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
