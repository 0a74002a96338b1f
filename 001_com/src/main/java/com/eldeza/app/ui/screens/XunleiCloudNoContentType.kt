/*
 * Gives every list item the same null content type.
 */
package com.eldeza.app.ui.screens

/**
 * 列表项默认的 contentType：对任意项返回 null。
 */
internal object XunleiCloudNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
