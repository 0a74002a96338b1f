package com.eldeza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.ui.components.FadeAlertDialog
import com.eldeza.app.ui.components.formatBytes

/**
 * Hosts the FFmpeg install prompt and the download progress dialog.
 */
@Composable
fun EngineInstallPromptHost() {
    val req by EngineInstallPrompt.request.collectAsState()
    val dl by EngineInstallPrompt.downloading.collectAsState()
    // A download launched in this scope is cancelled when the host leaves composition.
    val scope = rememberCoroutineScope()

    req?.let { r ->
        FadeAlertDialog(
            visible = true,
            // Dismissing means "don't install now".
            onDismissRequest = { EngineInstallPrompt.dismiss() },
            title = { Text("FFmpeg") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The when is used as an expression, so it must cover every Reason. A new
                    // Reason will not compile until it gets a message here.
                    val msg = when (r.reason) {
                        EngineInstallPrompt.Reason.PREVIEW ->
                            "检测到本机没有 FFmpeg，视频预览将使用内置解码：起播较慢、拖动进度会重新缓冲。"
                        EngineInstallPrompt.Reason.MERGE ->
                            "检测到本机没有 FFmpeg，本次合轨仍会用内置方式完成（不影响这次下载）。"
                    }
                    Text(msg, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "下载 FFmpeg 精简版（约 50–90MB）到本应用私有目录：只给本应用使用，不会改动系统环境变量。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                Button(onClick = {
                    EngineInstallPrompt.dismiss()
                    EngineInstallPrompt.startDownload(scope)
                }) {
                    Text("立即下载")
                }
            },
            dismissButton = {
                TextButton(onClick = { EngineInstallPrompt.dismiss() }) {
                    Text("暂不安装")
                }
            },
        )
    }

    // This dialog is independent of the prompt above, so if both states are non-null, both dialogs
    // are composed.
    dl?.let { d ->
        // Not dismissible while in progress (onDismissRequest is a no-op; no dismiss button).
        FadeAlertDialog(
            visible = true,
            onDismissRequest = {},
            title = { Text("正在下载 FFmpeg") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    LinearProgressIndicator(
                        progress = { if (d.total > 0) (d.read.toFloat() / d.total).coerceIn(0f, 1f) else 0f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    // The known total shows read/total. An unknown total with bytes arriving shows
                    // only the bytes read. With nothing read yet, the mirror-probing message is
                    // shown.
                    val text = if (d.total > 0) {
                        "${formatBytes(d.read)} / ${formatBytes(d.total)}"
                    } else if (d.read > 0) {
                        "已下载 ${formatBytes(d.read)}"
                    } else {
                        "正在测速并选择最快镜像…"
                    }
                    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(onClick = {}, enabled = false) {
                    // Disabled, so it only fills the required confirm slot.
                    Text("下载中…")
                }
            },
        )
    }
}
