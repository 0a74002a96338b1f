package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

/**
 * 列表项 contentType lambda：`(idx) -> contentType(items[idx])`。
 *
 * 构造参数：
 * - **contentType: `(ShareFile) -> Any?`**：由列表项求 contentType
 * - **items: `List<ShareFile>`**：按索引回查 item 实例
 */
internal class XunleiCloudItemContentType(
    private val contentType: (ShareFile) -> Any?,
    private val items: List<ShareFile>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws, so items must match the list handed to the lazy list.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
