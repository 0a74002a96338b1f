/*
 * Shows a static thanks screen with a back arrow and two buttons that open the project page and
 * its issue list through DesktopActions.openUrl. Both addresses are built from UpdateChecker.REPO,
 * so changing that constant moves both links. The screen keeps no state and leaves navigation to
 * onBack.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.update.UpdateChecker
import com.eldeza.app.util.DesktopActions

/** 支持开发者：说明与项目主页、问题反馈的入口。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopAppBar(
            title = { Text("支持开发者") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回") } },
        )
        Column(Modifier.padding(16.dp)) {
            SettingsSection({ Icon(Icons.Outlined.Favorite, null) }, "感谢使用", null) {
                Text("云析是业余时间维护的免费程序。给项目点个星、反馈问题或分享给朋友，都是对开发者的支持。")
                // The issues button below uses the same repository path with an added issues
                // segment, so the two buttons stay in step.
                TextButton(onClick = { DesktopActions.openUrl("https://github.com/${UpdateChecker.REPO}") }) { Text("打开项目主页") }
                TextButton(onClick = { DesktopActions.openUrl("https://github.com/${UpdateChecker.REPO}/issues") }) { Text("反馈问题") }
            }
        }
    }
}
