package com.eldeza.app.ui.screens

/**
 * LazyList 条目未指定 `contentType` 时使用的默认值，始终返回 null。
 */
internal object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Null for every item puts all items in one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
