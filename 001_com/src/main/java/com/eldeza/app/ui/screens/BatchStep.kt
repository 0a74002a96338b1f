/*
 * Enumerates four batch steps; ordinals follow declaration order, MENU first.
 */
package com.eldeza.app.ui.screens

enum class BatchStep { MENU, SHARE, MOVE, DELETE }
