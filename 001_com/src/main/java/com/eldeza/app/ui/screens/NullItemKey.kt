/*
 * Key function that ignores its item and always returns null.
 */
package com.eldeza.app.ui.screens

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
