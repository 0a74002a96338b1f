package com.eldeza.app.ui.screens

import com.eldeza.app.data.download.ChunkDebug

/**
 * threads 列表 items 的 contentType 适配：按下标取出项并交给 contentType 函数。
 */
@Suppress("unused")
internal class ThreadsColumnContentType(
    private val contentType: (ChunkDebug) -> Any?,
    private val items: List<ChunkDebug>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items, or indexing throws.
     */
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
