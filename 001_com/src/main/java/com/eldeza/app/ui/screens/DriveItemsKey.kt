/*
 * Maps an index to the key that key gives for items[p1].
 */
package com.eldeza.app.ui.screens

internal class DriveItemsKey(
    private val key: Function1<DriveAccount, Any>,
    private val items: List<DriveAccount>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key.invoke(items.get(p1))
    }
}
