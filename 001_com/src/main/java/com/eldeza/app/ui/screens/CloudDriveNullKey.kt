/*
 * A key lambda that ignores its argument and always returns null.
 */
package com.eldeza.app.ui.screens

private object CloudDriveNullKey : (Any?) -> Void? { override fun invoke(o: Any?): Void? = null }
