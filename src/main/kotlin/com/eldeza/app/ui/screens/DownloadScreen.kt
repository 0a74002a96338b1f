package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.SyncProblem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.ChunkDebug
import com.eldeza.app.data.download.DownloadCacheMaintenance
import com.eldeza.app.data.download.DownloadStats
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.ui.viewmodel.DownloadViewModel
import com.eldeza.app.util.DesktopActions
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 速度，如 `1.5 MB/s`。 */
fun formatSpeed(bytesPerSecond: Long): String = DownloadCacheMaintenance.formatBytes(bytesPerSecond) + "/s"

/** 剩余时间（毫秒）：`45秒`、`3分12秒`、`1小时5分`；未知（负数）为 `--`。 */
fun formatRemain(millis: Long): String {
    if (millis < 0) return "--"
    val s = millis / 1000
    return when {
        s < 60 -> "${s}秒"
        s < 3600 -> "${s / 60}分${s % 60}秒"
        else -> "${s / 3600}小时${s % 3600 / 60}分"
    }
}

private fun statusText(task: DownloadTaskEntity, stats: DownloadStats?): String = when (task.status) {
    0 -> "排队中"
    1 -> when {
        stats?.verifying == true -> "校验中"
        (stats?.mergePercent ?: -1) >= 0 -> "合并中 ${stats!!.mergePercent}%"
        else -> "下载中"
    }
    2 -> "已暂停"
    3 -> "已完成"
    else -> "下载失败"
}

private fun sizeText(task: DownloadTaskEntity): String {
    val done = DownloadCacheMaintenance.formatBytes(task.downloadedSize)
    return if (task.totalSize > 0) "$done / ${DownloadCacheMaintenance.formatBytes(task.totalSize)}" else done
}

private fun fractionOf(task: DownloadTaskEntity): Float = when {
    task.status == 3 -> 1f
    task.totalSize > 0 -> (task.downloadedSize.toFloat() / task.totalSize).coerceIn(0f, 1f)
    else -> 0f
}

/** 在文件管理器中显示已保存的文件；文件已不在时提示。 */
internal fun revealDownload(task: DownloadTaskEntity) {
    if (task.savePath.isBlank() || !DesktopActions.revealFile(task.savePath)) {
        SnackbarController.show("文件已不存在或无法打开所在文件夹")
    }
}

/** 任务卡片：文件名、状态与大小、操作按钮，未完成时速度与进度条（[DownloadTaskCardContent]）。 */
@Composable
fun DownloadTaskCard(
    modifier: Modifier,
    task: DownloadTaskEntity,
    stats: DownloadStats?,
    onCancel: () -> Unit,
    onPause: () -> Unit,
    onDelete: () -> Unit,
    onResume: () -> Unit,
    onDebug: (() -> Unit)?,
) {
    Card(modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(task.fileName, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        "${statusText(task, stats)} · ${sizeText(task)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (task.status == 4) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                when (task.status) {
                    0, 1 -> {
                        IconButton(onClick = onPause) { ComposableSingletonsDownloadScreenKt6() }
                        IconButton(onClick = onCancel) { Icon(Icons.Outlined.Close, contentDescription = "取消", Modifier.size(18.dp)) }
                    }
                    2 -> IconButton(onClick = onResume) { ComposableSingletonsDownloadScreenKt7() }
                    3 -> IconButton(onClick = { revealDownload(task) }) { ComposableSingletonsDownloadScreenKt9() }
                    else -> IconButton(onClick = onResume) { ComposableSingletonsDownloadScreenKt8() }
                }
                if (onDebug != null) {
                    IconButton(onClick = onDebug) { Icon(Icons.Outlined.BugReport, contentDescription = "调试", Modifier.size(18.dp)) }
                }
                IconButton(onClick = onDelete) { Icon(Icons.Outlined.Delete, contentDescription = "删除", Modifier.size(18.dp)) }
            }
            AnimatedVisibility(visible = task.status != 3) {
                DownloadTaskCardContent(task.status == 1, stats, fractionOf(task), task)
            }
        }
    }
}

/** 文件夹下载里的一行：文件名、状态、操作按钮，未完成时进度条（[DownloadSubTaskRowProgress]）。 */
@Composable
fun DownloadTaskRow(
    task: DownloadTaskEntity,
    stats: DownloadStats?,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onRemove: () -> Unit,
    onRedownload: () -> Unit,
    onDebug: (() -> Unit)?,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(task.fileName.substringAfter('/'), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val speed = stats?.speed?.takeIf { task.status == 1 && it > 0 }?.let { " · ${formatSpeed(it)}" }.orEmpty()
                Text(
                    "${statusText(task, stats)} · ${sizeText(task)}$speed",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (task.status == 4) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            when (task.status) {
                0, 1 -> IconButton(onClick = onPause) { ComposableSingletonsDownloadScreenKt6() }
                2 -> IconButton(onClick = onResume) { ComposableSingletonsDownloadScreenKt7() }
                3 -> IconButton(onClick = { revealDownload(task) }) { ComposableSingletonsDownloadScreenKt9() }
                else -> IconButton(onClick = onResume) { ComposableSingletonsDownloadScreenKt8() }
            }
            IconButton(onClick = onRedownload) { Icon(Icons.Outlined.Replay, contentDescription = "重新下载", Modifier.size(18.dp)) }
            if (onDebug != null) {
                IconButton(onClick = onDebug) { Icon(Icons.Outlined.BugReport, contentDescription = "调试", Modifier.size(18.dp)) }
            }
            IconButton(onClick = onRemove) { Icon(Icons.Outlined.Delete, contentDescription = "删除", Modifier.size(18.dp)) }
        }
        AnimatedVisibility(visible = task.status != 3) {
            DownloadSubTaskRowProgress(fractionOf(task), task)
        }
    }
}

/** 调试页的一个在途分片：起点、大小、已收、速度、空闲时间，可强制重连。 */
@Composable
fun ChunkRow(chunk: ChunkDebug, onForceReconnect: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                "${chunk.key} · worker#${chunk.worker} · ${formatSpeed(chunk.bps)}" + if (chunk.preempting) " · 重连中" else "",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "@${chunk.start} ${DownloadCacheMaintenance.formatBytes(chunk.received)}/${DownloadCacheMaintenance.formatBytes(chunk.size)}" +
                    " · ${chunk.elapsedMs / 1000}s · 空闲 ${chunk.idleMs}ms · 抢占 ${chunk.preemptCount}",
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        IconButton(onClick = onForceReconnect, enabled = !chunk.preempting) {
            Icon(Icons.Outlined.SyncProblem, contentDescription = "强制重连", Modifier.size(18.dp))
        }
    }
}

/** 下载页：文件夹下载各成一组，其余任务一张卡片；点调试按钮进入该任务的调试页。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadScreen(scrollBehavior: TopAppBarScrollBehavior, viewModel: DownloadViewModel) {
    val tasks by viewModel.downloads.collectAsState()
    val statsState = viewModel.stats.collectAsState()
    val pendingDeleteTask = remember { mutableStateOf<DownloadTaskEntity?>(null) }
    var debugId by remember { mutableStateOf<Long?>(null) }

    val debugTask = debugId?.let { id -> tasks.firstOrNull { it.id == id } }
    if (debugTask != null) {
        DownloadDebugView(debugTask, viewModel, onBack = { debugId = null })
        return
    }
    val (folders, singles) = remember(tasks) { viewModel.group(tasks.sortedByDescending { it.id }) }
    Box(Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection)) {
        if (tasks.isEmpty()) {
            Text(
                "还没有下载任务",
                Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(folders.size, key = { "folder:${folders[it].root}/${folders[it].name}" }) { i ->
                FolderDownloadGroup(folders[i], statsState, viewModel, onDebug = { debugId = it.id }) { pendingDeleteTask.value = it }
            }
            items(singles.size, key = { singles[it].id }) { i ->
                DownloadTaskItemContent(this, singles, i, viewModel, { debugId = it }, statsState, pendingDeleteTask)
            }
        }
    }
    pendingDeleteTask.value?.let { task ->
        DeleteTaskDialog(task, onDismiss = { pendingDeleteTask.value = null }) { deleteFiles ->
            viewModel.remove(task, deleteFiles)
            pendingDeleteTask.value = null
        }
    }
}

@Composable
private fun FolderDownloadGroup(
    folder: DownloadViewModel.FolderDownload,
    statsState: State<Map<Long, DownloadStats>>,
    viewModel: DownloadViewModel,
    onDebug: (DownloadTaskEntity) -> Unit,
    onRemove: (DownloadTaskEntity) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    val stats = statsState.value
    val done = folder.tasks.all { it.status == 3 }
    val merging = folder.tasks.any { (stats[it.id]?.mergePercent ?: -1) >= 0 }
    val known = folder.tasks.filter { it.totalSize > 0 }
    val fraction = if (known.isEmpty()) 0f else
        (known.sumOf { if (it.status == 3) it.totalSize else it.downloadedSize }.toFloat() / known.sumOf { it.totalSize }).coerceIn(0f, 1f)
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Folder, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(folder.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${folder.tasks.size} 个文件", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Surface(
                shape = RoundedCornerShape(50),
                color = if (done) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            ) { FolderDownloadGroupLabel(done, merging, fraction)() }
            IconButton(onClick = {
                if (!DesktopActions.openDirectory(File(folder.root, folder.name).absolutePath)) SnackbarController.show("文件夹还不存在")
            }) { ComposableSingletonsDownloadScreenKt9() }
            Icon(if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, contentDescription = if (expanded) "收起" else "展开")
        }
        AnimatedVisibility(visible = expanded) {
            FolderDownloadGroupTasks(
                done, fraction, folder.tasks, stats,
                onPause = viewModel::pause, onResume = viewModel::resume, onRemove = onRemove,
                onRedownload = viewModel::redownload, onDebug = onDebug,
            )(this)
        }
    }
}

@Composable
private fun DeleteTaskDialog(task: DownloadTaskEntity, onDismiss: () -> Unit, onConfirm: (deleteFiles: Boolean) -> Unit) {
    // 未完成的任务没有可保留的文件：删除时总是清掉临时文件。
    var deleteFiles by remember { mutableStateOf(task.status != 3) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除任务") },
        text = {
            Column {
                Text(task.fileName, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (task.status == 3) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = deleteFiles, onCheckedChange = { deleteFiles = it })
                        Text("同时删除已下载的文件")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(deleteFiles) }) { Text("删除") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 单个任务的调试页：左边在途分片（可强制重连），右边日志（在末尾时跟随新行）。 */
@Composable
private fun DownloadDebugView(task: DownloadTaskEntity, viewModel: DownloadViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var chunks by remember { mutableStateOf(emptyList<ChunkDebug>()) }
    var lines by remember { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(task.id) {
        while (true) {
            chunks = viewModel.chunkDebug(task.id)
            lines = withContext(Dispatchers.IO) { viewModel.logLines(task.id) }
            delay(1000)
        }
    }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { DebugBackIcon.Content() }
            Column(Modifier.weight(1f)) {
                Text(task.fileName, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${statusText(task, viewModel.stats.value[task.id])} · ${sizeText(task)}", style = MaterialTheme.typography.bodySmall)
            }
            when (task.status) {
                0, 1 -> IconButton(onClick = { viewModel.pause(task) }) { DebugPauseIcon.Content() }
                2 -> IconButton(onClick = { viewModel.resume(task) }) { DebugResumeIcon.Content() }
                4 -> IconButton(onClick = { viewModel.resume(task) }) { DebugRetryIcon.Content() }
            }
            OutlinedButton(onClick = {
                runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(viewModel.snapshot(task)), null) }
                    .onSuccess { SnackbarController.show("已复制调试快照") }
            }) { CopySnapshotLabel.Content(this) }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { scope.launch { exportDownloadLog(task) } }) { ExportLogLabel.Content(this) }
        }
        if (task.status == 4) {
            lines.lastOrNull { "[失败]" in it }?.let { line ->
                Surface(color = MaterialTheme.colorScheme.errorContainer, shape = CardDefaults.shape, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    DownloadErrorContent(line.substringAfter("[失败] "))
                }
            }
        }
        Row(Modifier.fillMaxSize().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f)) {
                Text("在途分片（${chunks.size}）", style = MaterialTheme.typography.labelLarge)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        chunks.size,
                        key = ThreadsColumnKey({ it.key }, chunks),
                        contentType = ThreadsColumnContentType(ThreadsColumnNullContentType, chunks),
                    ) { i -> ThreadsColumnItem(chunks) { viewModel.forceReconnect(task.id, it) }(this, i) }
                }
            }
            Column(Modifier.weight(1f)) {
                Text("日志", style = MaterialTheme.typography.labelLarge)
                val listState = rememberLazyListState()
                val follow = remember { mutableStateOf(true) }
                LaunchedEffect(listState) {
                    snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }
                        .collect(LogsColumnFollowCollector(follow))
                }
                LaunchedEffect(lines.size) {
                    if (follow.value && lines.isNotEmpty()) listState.scrollToItem(lines.lastIndex)
                }
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    items(lines.size) { i -> LogLineItem(lines)(this, i) }
                }
            }
        }
    }
}
