/*
 * Holds overlay dialog contents in a snapshot-state list, so composables that read entries
 * recompose whenever add or remove changes it.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 覆盖弹窗注册表：保存当前已注册弹窗的 Compose 内容。
 */
object OverlayDialogRegistry {
    /** 当前所有注册的弹窗 */
    val entries: SnapshotStateList<Entry> = mutableStateListOf()

    internal fun add(entry: Entry) {
        entries.add(entry)
    }

    /**
     * Entry does not override equals, so this removes only the exact instance that was added.
     */
    internal fun remove(entry: Entry) {
        entries.remove(entry)
    }

    /** 条目：保存弹窗的 Compose 内容。 */
    class Entry(
        val content: @Composable () -> Unit,
    )
}
