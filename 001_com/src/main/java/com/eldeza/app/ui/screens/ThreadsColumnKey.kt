package com.eldeza.app.ui.screens

import com.eldeza.app.data.download.ChunkDebug

/**
 * threads 列表 items 的 key 适配：按下标取出项并交给 key 函数。
 */
@Suppress("unused")
internal class ThreadsColumnKey(
    private val key: (ChunkDebug) -> Any,
    private val items: List<ChunkDebug>,
) : (Int) -> Any {
    /**
     * p1 must index items; the key function decides each row's identity.
     */
    override fun invoke(p1: Int): Any = key.invoke(items[p1])
}
