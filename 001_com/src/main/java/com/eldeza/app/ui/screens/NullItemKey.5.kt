/*
 * Its type (Any?) -> Nothing? fits where an (Any) -> Any? is expected.
 */
package com.eldeza.app.ui.screens

/** 列表项的默认 contentType：对任何项都返回 null。 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
