/*
 * A function that ignores its argument and always yields null.
 */
package com.eldeza.app.ui.screens

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
