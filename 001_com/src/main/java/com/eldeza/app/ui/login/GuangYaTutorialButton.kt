/*
 * Renders a top-bar help icon button whose only effect is setting a showTutorial flag held by the
 * caller to true; closing the tutorial is left to whatever clears that flag.
 */
package com.eldeza.app.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Help
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 顶栏教程（说明）按钮 */
internal class GuangYaTutorialButton(
    private val showTutorial: MutableState<Boolean>,
    private val isSaving: MutableState<Boolean>,
    private val isSendingSms: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Render() {
        // The button is disabled, not just ignored, while saving or sending an SMS, so it appears
        // greyed out; because it reads those states during composition, it re-enables once both
        // are false.
        IconButton(
            onClick = { showTutorial.value = true },
            enabled = !isSaving.value && !isSendingSms.value,
        ) {
            Icon(Icons.Outlined.Help, contentDescription = "教程")
        }
    }
}
