package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

/**
 * 列表项 key lambda：`(idx) -> key(items[idx])`。
 *
 * 构造参数：
 * - **key: `(ShareFile) -> Any`**：由列表项求 key
 * - **items: `List<ShareFile>`**：按索引回查 item 实例
 */
internal class XunleiCloudItemKey(
    private val key: (ShareFile) -> Any,
    private val items: List<ShareFile>,
) : (Int) -> Any {
    /**
     * index must be in range of items, and key must give distinct values.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
