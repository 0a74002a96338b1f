package com.eldeza.app.ui.screens

/**
 * threads 列表 items 的默认 contentType：对任意项都返回 null。
 */
@Suppress("unused")
internal object ThreadsColumnNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives all rows one shared content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
