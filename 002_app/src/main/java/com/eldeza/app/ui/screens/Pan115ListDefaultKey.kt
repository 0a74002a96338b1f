/*
 * Key function that ignores its argument and always returns null.
 */
package com.eldeza.app.ui.screens

object Pan115ListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
