/*
 * Lays out a parsed video post: a toolbar with the selection count and bulk actions, then one lazy
 * grid. The grid holds the meta block, optional quality chips, a full-width row per video or audio
 * item, and a square cell per image. The caller owns the selection as a set of positions in
 * model.medias; this screen only reads it and reports toggles, select-all, clear and save through
 * callbacks. Images and other media are split into two lists that both keep their positions in
 * model.medias.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.data.network.video.VideoMediaKind
import com.eldeza.app.data.network.video.VideoParseResult
import com.eldeza.app.ui.components.RemoteImage
import com.eldeza.app.ui.components.formatBytes

/**
 * 解析结果：顶栏（返回、全选/取消、保存所选）、内容信息（[VideoMetaBlock]），
 * 图片以网格（[ImageGridItem]）、视频与音频以行（[MediaRowItem]）列出，勾选后批量保存。
 */
@Composable
fun VideoResultSection(
    model: VideoParseResult,
    selectedIndexes: Set<Int>,
    onToggleSelect: (Int) -> Unit,
    onSelectAll: () -> Unit,
    onClearSelection: () -> Unit,
    onSaveSelected: () -> Unit,
    onSaveSingle: (VideoMedia) -> Unit,
    onOpenImage: (String, Map<String, String>) -> Unit,
    onOpenVideo: (VideoMedia) -> Unit,
    onBack: () -> Unit,
    onSelectQuality: (Int) -> Unit = {},
) {
    // withIndex keeps each image's position in model.medias, so selection uses the full list's
    // numbering. For kinds [VIDEO, IMAGE, IMAGE], images holds indices 1 and 2 and others holds 0.
    val images = model.medias.withIndex().filter { it.value.kind == VideoMediaKind.IMAGE }
    val others = model.medias.indices.filter { model.medias[it].kind != VideoMediaKind.IMAGE }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text("共 ${model.medias.size} 项，已选 ${selectedIndexes.size} 项", Modifier.weight(1f).padding(start = 8.dp),
                style = MaterialTheme.typography.bodyMedium)
            // When every item is selected, the button switches to clear. With no media at all, 0
            // equals 0, so the clear button shows.
            if (selectedIndexes.size == model.medias.size) TextButton(onClick = onClearSelection) { Text("取消全选") }
            else TextButton(onClick = onSelectAll) { Text("全选") }
            // Bulk save is disabled until at least one item is checked.
            OutlinedButton(onClick = onSaveSelected, enabled = selectedIndexes.isNotEmpty()) { Text("保存所选") }
        }
        // Adaptive 150 dp columns fit as many as the width allows. Only the images use single
        // cells; every other entry spans the full line.
        LazyVerticalGrid(GridCells.Adaptive(150.dp), Modifier.weight(1f).fillMaxWidth(), contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item(span = { GridItemSpan(maxLineSpan) }) { MetaBlockItem(model) }
            // The quality row is skipped when the model offers no qualities. The chip whose qn
            // equals selectedQn is marked as selected.
            if (model.qualities.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("清晰度", style = MaterialTheme.typography.labelLarge)
                    model.qualities.forEach { q ->
                        FilterChip(selected = q.qn == model.selectedQn, onClick = { onSelectQuality(q.qn) }, label = { Text(q.label) })
                    }
                }
            }
            // Video and audio rows come before the image cells, and each takes a full line with
            // its checkbox beside it.
            items(others.size, span = { GridItemSpan(maxLineSpan) }) { i ->
                val index = others[i]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // index is the position in model.medias, not in others, so toggles match the
                    // caller's set.
                    Checkbox(checked = index in selectedIndexes, onCheckedChange = { onToggleSelect(index) })
                    Box(Modifier.weight(1f)) { MediaRowItem(model, onSaveSingle, onOpenImage, onOpenVideo, index) }
                }
            }
            items(images.size) { i -> ImageGridItem(images, selectedIndexes, onToggleSelect, onOpenImage, i) }
        }
    }
}

/** 作者、标题、正文、封面与平台提示。 */
@Composable
fun VideoMetaBlock(result: VideoParseResult) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Cover headers are borrowed from the media with the same URL, if there is one; otherwise
        // no headers are sent.
        if (result.cover.isNotBlank()) RemoteImage(result.cover, "封面", Modifier.size(160.dp, 100.dp),
            headers = result.medias.firstOrNull { it.url == result.cover }?.headers.orEmpty())
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A blank title falls back to the platform name.
            Text(result.title.ifBlank { result.platform.displayName }, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Joins the platform and author with a dot, dropping a blank author so no dangling
            // separator is left.
            val by = listOf(result.platform.displayName, result.author).filter { it.isNotBlank() }.joinToString(" · ")
            Text(by, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            if (result.text.isNotBlank()) Text(result.text, style = MaterialTheme.typography.bodySmall, maxLines = 4, overflow = TextOverflow.Ellipsis)
            if (result.notice.isNotBlank()) Text(result.notice, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** 一条视频/音频：类型、清晰度、大小，预览与下载。 */
@Composable
fun MediaRow(
    index: Int,
    media: VideoMedia,
    onDownloadMedia: () -> Unit,
    onPreviewImage: (String, Map<String, String>) -> Unit,
    onPreviewVideo: () -> Unit,
) {
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            val kind = when (media.kind) { VideoMediaKind.VIDEO -> "视频"; VideoMediaKind.AUDIO -> "音频"; VideoMediaKind.IMAGE -> "图片" }
            // Blank parts are dropped before joining. For example, the first item, a video with
            // quality 1080P, size 0 and HLS, reads 视频 1 · 1080P · HLS.
            val facts = listOf("$kind ${index + 1}", media.quality, if (media.size > 0) formatBytes(media.size) else "",
                if (media.audioUrl.isNotBlank()) "音视频分轨" else "", if (media.isHls) "HLS" else "").filter { it.isNotBlank() }
            Text(facts.joinToString(" · "), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // Videos get a preview button and images a viewer that uses their headers. Audio gets
            // only the download button.
            when (media.kind) {
                VideoMediaKind.VIDEO -> TextButton(onClick = onPreviewVideo) { Text("预览") }
                VideoMediaKind.IMAGE -> TextButton(onClick = { onPreviewImage(media.url, media.headers) }) { Text("查看") }
                VideoMediaKind.AUDIO -> Unit
            }
            TextButton(onClick = onDownloadMedia) { Text("下载") }
        }
    }
}

/** 网格里的一张图：点开大图，右上角勾选；动图标“实况”。 */
@Composable
fun ImageGridCell(
    media: VideoMedia,
    index: Int,
    totalCount: Int,
    isSelected: Boolean,
    onToggleSelect: () -> Unit,
    onPreviewImage: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // The cell is square at the full cell width, and the primary border is added only when the
    // cell is selected.
    Box(Modifier.fillMaxWidth().aspectRatio(1f).let {
        if (isSelected) it.border(2.dp, MaterialTheme.colorScheme.primary, shape) else it
    }) {
        RemoteImage(media.url, "图片 ${index + 1}/$totalCount", Modifier.fillMaxSize(), shape = shape,
            onClick = onPreviewImage, headers = media.headers)
        Checkbox(isSelected, { onToggleSelect() }, Modifier.align(Alignment.TopEnd))
        // Items with a motionUrl get the 实况 prefix. Numbering is 1-based, so index 0 of 5 reads
        // 1/5.
        val label = if (media.motionUrl.isNotBlank()) "实况 ${index + 1}/$totalCount" else "${index + 1}/$totalCount"
        // Padding before the background leaves a 6 dp gap from the corner. The label itself also
        // toggles selection, like the checkbox.
        Text(label, Modifier.align(Alignment.BottomStart).padding(6.dp)
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.55f), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp)
            .clickable(onClick = onToggleSelect), color = MaterialTheme.colorScheme.inverseOnSurface, style = MaterialTheme.typography.labelSmall)
    }
}
