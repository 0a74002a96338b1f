package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "全选 / 取消全选" label of the select-all button in the download bar.
 */
internal class SelectAllLabel(private val allSelected: Boolean) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // allSelected is fixed at construction, so the label changes only when a new instance is
        // built with the new state.
        Text(if (allSelected) "取消全选" else "全选")
    }
}
