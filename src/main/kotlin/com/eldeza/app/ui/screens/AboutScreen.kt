package com.eldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.update.UpdateChecker
import com.eldeza.app.util.DesktopActions
import kotlinx.coroutines.launch

/** 关于：版本、项目主页、预发布版更新、诊断日志导出与重新查看新手引导。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit, onShowOnboardingAgain: () -> Unit) {
    val settings = remember { SettingsRepository() }
    val scope = rememberCoroutineScope()
    val prerelease = remember { mutableStateOf(settings.acceptPrereleaseUpdate) }
    val exporting = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopAppBar(
            title = { Text("关于") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回") } },
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SettingsSection({ Icon(Icons.Outlined.Info, null) }, "云析 YunX-Desktop", "版本 ${UpdateChecker.currentVersion()}") {
                Text("从网盘、分享链接与视频页面下载文件。", style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = { DesktopActions.openUrl("https://github.com/${UpdateChecker.REPO}") }) { Text("项目主页") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("接收预发布版更新", Modifier.weight(1f))
                    Switch(checked = prerelease.value, onCheckedChange = {
                        settings.acceptPrereleaseUpdate = it
                        prerelease.value = it
                    })
                }
                TextButton(enabled = !exporting.value, onClick = {
                    exporting.value = true
                    scope.launch {
                        try {
                            exportDiagnosticLog()
                        } finally {
                            exporting.value = false
                        }
                    }
                }) { Text(if (exporting.value) "正在打包…" else "导出诊断日志") }
                TextButton(onClick = onShowOnboardingAgain) { Text("重新查看新手引导") }
            }
        }
    }
}
