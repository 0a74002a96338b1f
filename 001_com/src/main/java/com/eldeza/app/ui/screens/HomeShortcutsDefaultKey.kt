/*
 * A key function that returns null for any item passed in.
 */
package com.eldeza.app.ui.screens

private object HomeShortcutsDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
