/*
 * A key function that ignores its argument and always returns null.
 */
package com.eldeza.app.ui.screens

private val MoveSheetItemsKeyNull: (Any?) -> Any? = { null }
