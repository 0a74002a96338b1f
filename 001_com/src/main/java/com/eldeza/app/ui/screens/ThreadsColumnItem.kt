/*
 * Draws one lazy list row per index: it takes the ChunkDebug at that index from the captured list
 * and gives ChunkRow a callback bound to that chunk.
 */
package com.eldeza.app.ui.screens

import androidx.compose.runtime.Composable
import com.eldeza.app.data.download.ChunkDebug

/**
 * threads LazyColumn 单行（app-internal）：把 ChunkDebug 的 onForceReconnect 转成无参回调。
 */
@Suppress("unused")
internal class ThreadsColumnItem(
    private val items: List<ChunkDebug>,
    private val onForceReconnect: ((ChunkDebug) -> Unit),
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        // The index must be within items, or the lookup throws.
        val chunk = items[i]
        ChunkRow(
            chunk,
            { onForceReconnect(chunk) },
        )
    }
}
