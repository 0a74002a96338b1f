/*
 * Turns a per-file key function into an index-based one, and each call applies key to
 * items[index].
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

class LanzouCloudItemKey(
    private val key: (ShareFile) -> Any,
    private val items: List<ShareFile>,
) : (Int) -> Any by object : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
