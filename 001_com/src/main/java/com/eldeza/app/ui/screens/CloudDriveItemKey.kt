/*
 * Turns a per-item key lambda into an index-based one, passing items[p1] to key.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

private class CloudDriveItemKey(private val key: (Any?) -> Any, private val items: List<ShareFile>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
