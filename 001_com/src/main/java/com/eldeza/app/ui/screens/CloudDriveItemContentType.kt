/*
 * Turns a per-item content-type lambda into an index-based one by passing items[p1]; an
 * out-of-range index throws.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

private class CloudDriveItemContentType(private val contentType: (Any?) -> Any?, private val items: List<ShareFile>) : (Int)->Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
