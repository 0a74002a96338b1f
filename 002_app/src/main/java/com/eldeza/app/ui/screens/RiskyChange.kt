/*
 * Pairs a setting's value and unit with its recommended maximum and an apply callback.
 */
package com.eldeza.app.ui.screens

internal data class RiskyChange(
    val setting: String,
    val value: Long,
    val unit: String,
    val recommendedMax: Long,
    val apply: (Long) -> Unit
)
