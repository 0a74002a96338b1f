package com.eldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.ui.components.pickAndSaveDownloadDir
import kotlinx.coroutines.launch

private val onboardingPages = listOf(
    "欢迎使用云析" to "在「解析」页粘贴网盘分享链接或视频页面地址，选择文件即可下载。",
    "登录网盘" to "在「网盘」页登录自己的网盘账号，可浏览、转存和下载自己的文件。",
    "下载" to "下载任务在「下载」页查看，可暂停、继续和重试。保存目录可随时在设置里修改。",
    "使用须知" to "请只下载你有权获取的内容，并遵守各平台的用户协议。不同意可直接退出程序。",
)

/** 新手引导：几页说明；最后一页“开始使用”调 [onFinish]，“不同意并退出”调 [onExitApplication]。 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit, onExitApplication: () -> Unit) {
    val settings = remember { SettingsRepository() }
    val scope = rememberCoroutineScope()
    val page = remember { mutableStateOf(0) }
    val dirUri = remember { mutableStateOf<String?>(settings.downloadDirUri) }
    val (title, text) = onboardingPages[page.value]
    val last = page.value == onboardingPages.lastIndex

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Column(Modifier.widthIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("${page.value + 1} / ${onboardingPages.size}", style = MaterialTheme.typography.labelMedium)
            Text(title, style = MaterialTheme.typography.headlineSmall)
            Text(text, style = MaterialTheme.typography.bodyLarge)
            if (page.value == 2) {
                Text("保存目录：${dirUri.value}", style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { scope.launch { pickAndSaveDownloadDir(settings, dirUri) } }) { Text("更改保存目录") }
            }
            Spacer(Modifier.padding(top = 12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (page.value > 0) TextButton(onClick = { page.value-- }) { Text("上一步") }
                if (last) {
                    TextButton(onClick = onExitApplication) { Text("不同意并退出") }
                    Button(onClick = onFinish) { Text("同意并开始使用") }
                } else {
                    Button(onClick = { page.value++ }) { Text("下一步") }
                }
            }
        }
    }
}
