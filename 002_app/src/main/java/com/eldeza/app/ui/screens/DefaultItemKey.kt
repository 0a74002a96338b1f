/*
 * A function object that ignores its argument and always returns null.
 */
package com.eldeza.app.ui.screens

object DefaultItemKey : (Any?) -> Any? { override fun invoke(index: Any?): Any? = null }
