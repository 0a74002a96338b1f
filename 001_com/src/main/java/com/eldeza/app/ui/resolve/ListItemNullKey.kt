/*
 * A callback that ignores its item and always returns null.
 */
package com.eldeza.app.ui.resolve

private object ListItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
