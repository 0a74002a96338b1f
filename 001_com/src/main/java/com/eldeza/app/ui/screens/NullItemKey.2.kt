/*
 * Returns null for any item, so every item gets a null result.
 */
package com.eldeza.app.ui.screens

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
