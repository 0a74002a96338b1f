/*
 * A function object that returns a null key for any item.
 */
package com.eldeza.app.ui.screens

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
