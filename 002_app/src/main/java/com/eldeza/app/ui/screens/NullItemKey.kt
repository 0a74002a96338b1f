/*
 * Matches ItemContentTypeAt's content-type parameter and returns null for every item.
 */
package com.eldeza.app.ui.screens

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
