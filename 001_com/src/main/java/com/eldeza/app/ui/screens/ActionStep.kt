package com.eldeza.app.ui.screens

/**
 * File-private, so these steps cannot be used outside this file; ordinals follow declaration
 * order.
 */
private enum class ActionStep { MENU, MOVE, SHARE, RENAME, DELETE }
