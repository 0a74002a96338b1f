/*
 * Renders a top-bar back icon button that calls the supplied onBack callback, and reads two
 * MutableState flags held by the caller to decide whether a click counts.
 */
package com.eldeza.app.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 顶栏返回按钮：保存中或发码中时不允许返回 */
internal class GuangYaBackButton(
    private val onBack: () -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val isSendingSms: MutableState<Boolean>,
) {
    @Composable
    fun Render() {
        // Unlike the tutorial button, this one stays enabled while busy: a click during saving or
        // SMS sending is silently dropped rather than shown as disabled.
        IconButton(
            onClick = {
                if (!isSaving.value && !isSendingSms.value) onBack()
            },
        ) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
        }
    }
}
