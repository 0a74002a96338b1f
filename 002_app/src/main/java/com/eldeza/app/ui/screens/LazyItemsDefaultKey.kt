/*
 * Key function that returns null for every item passed in.
 */
package com.eldeza.app.ui.screens

object LazyItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
