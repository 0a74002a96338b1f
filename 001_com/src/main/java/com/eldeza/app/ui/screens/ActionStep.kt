package com.eldeza.app.ui.screens

/**
 * Steps of the file action sheet; ordinals follow declaration order.
 */
internal enum class ActionStep { MENU, MOVE, SHARE, RENAME, DELETE }
