/*
 * Returns null for any argument; its Nothing? result allows nothing else.
 */
package com.eldeza.app.ui.screens

internal object DriveItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
