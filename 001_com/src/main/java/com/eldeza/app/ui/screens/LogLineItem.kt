/*
 * Draws one log line per lazy list row: invoke uses the row index to pick a string from the list
 * captured at construction and shows it as a single small Text.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/**
 * 渲染单行日志文本（app-internal）：每行一个 Text，monospace + onSurfaceVariant。
 */
@Suppress("unused")
internal class LogLineItem(
    private val logLines: List<String>,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        // The index must lie in 0 until logLines.size, or the list lookup throws.
        val line = logLines[i]
        Text(
            text = line,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
