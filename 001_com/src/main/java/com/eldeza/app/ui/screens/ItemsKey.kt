/*
 * Resolves a list index to the non-null key computed for that ShareFile.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

internal class ItemsKey(
    private val key: (ShareFile) -> Any,
    private val items: List<ShareFile>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
