/*
 * A function object that ignores its argument and returns null for every item.
 */
package com.eldeza.app.ui.screens

object LanzouCloudItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
