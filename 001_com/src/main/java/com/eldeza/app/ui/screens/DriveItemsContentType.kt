/*
 * Turns a per-account contentType function into an index-based one by looking up items[p1] first.
 */
package com.eldeza.app.ui.screens

internal class DriveItemsContentType(
    private val contentType: Function1<DriveAccount, Any?>,
    private val items: List<DriveAccount>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items.get(p1))
    }
}
