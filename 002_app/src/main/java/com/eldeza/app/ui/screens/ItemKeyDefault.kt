package com.eldeza.app.ui.screens

/** LazyList items 的默认 contentType：始终返回 null。 */
private object ItemKeyDefault : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
