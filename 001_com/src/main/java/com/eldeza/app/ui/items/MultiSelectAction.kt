package com.eldeza.app.ui.items

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 多选操作中的单个按钮。
 *
 * @property label 按钮文案
 * @property icon 按钮图标
 * @property tint 着色
 * @property onClick 点击回调
 */
data class MultiSelectAction(
    val label: String,
    val icon: ImageVector,
    val tint: Color,
    val onClick: () -> Unit,
)
