/*
 * Renders the video resolve view model's state and sends every save through an optional format
 * prompt for motion items. Tile taps in the Success state either open a preview, by setting
 * previewPair or previewMedia, or call saveMediaOrPrompt. That helper either calls onSave directly
 * or stores the list in mediaList. A non-null mediaList makes the root Box compose the format
 * dialog on top. The dialog's pick clears mediaList, rewrites each item with formatMedia and
 * passes the result to onSave. The three remembered states live in this composable and are reset
 * only by their dismiss or pick callbacks.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.data.network.video.VideoMediaKind
import com.eldeza.app.ui.BackHandler
import com.eldeza.app.ui.components.ImageViewerOverlay
import com.eldeza.app.ui.components.VideoPreviewOverlay
import com.eldeza.app.ui.viewmodel.VideoResolveUiState
import com.eldeza.app.ui.viewmodel.VideoResolveViewModel

/**
 * 视频解析结果页：把 [VideoResolveViewModel.uiState] 的四种状态分别渲染
 *
 * - [VideoResolveUiState.Idle]：什么都不画。
 * - [VideoResolveUiState.Loading]：居中转菊花 + 「正在解析…」文案。
 * - [VideoResolveUiState.Error]：错误提示 + 重试按钮 + 返回按钮。
 * - [VideoResolveUiState.Success]：结果区（[VideoResultSection]）。
 *
 * 本屏接管系统返回手势；根部叠加「预览」层
 * （[ImageViewerOverlay] / [VideoPreviewOverlay]），由 Success 状态下用户在 tile 上点击触发。
 *
 * @param model 视频解析 ViewModel，驱动页面内部选择、重试与解析状态。
 * @param onBack 返回上一页时由页面触发的回调。
 * @param onSave 保存所选媒体时由页面触发的回调，交由上层处理实际保存动作。
 * @param modifier 传给当前根节点的修饰符，用于调整大小、内边距或点击区域。
 */
@Composable
fun VideoResolveScreen(
    model: VideoResolveViewModel,
    onBack: () -> Unit,
    onSave: (List<VideoMedia>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The when below binds this value as state, so Error and Success can be smart-cast and their
    // message and result fields read.
    val uiState = model.uiState

    // Image preview target, holding the URL and the HTTP headers for ImageViewerOverlay; it is
    // null until an image tile is opened and is set back to null by onDismiss.
    var previewPair by remember { mutableStateOf<Pair<String, Map<String, String>>?>(null) }
    // Media shown by VideoPreviewOverlay; it is set by onOpenVideo and cleared by that overlay's
    // onDismiss.
    var previewMedia by remember { mutableStateOf<VideoMedia?>(null) }
    // List waiting for a motion format choice; while it is non-null the dialog at the end of the
    // Box is composed.
    var mediaList by remember { mutableStateOf<List<VideoMedia>?>(null) }

    // Back goes to onBack in every ui state, including Idle and Loading.
    BackHandler { onBack() }

    // Children stack in order: the state content first, then the two preview overlays, then the
    // format dialog, which draws above everything else.
    Box(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when (val state = uiState) {
            // Idle adds no content, but the overlays and dialog below are still composed.
            VideoResolveUiState.Idle -> Unit
            VideoResolveUiState.Loading -> {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.5.dp)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "正在解析…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            is VideoResolveUiState.Error -> {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = state.message,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Retry only asks the model; what shows next depends on the state the model
                    // publishes after that call.
                    OutlinedButton(onClick = { model.retry() }) { Text("重试") }
                    TextButton(onClick = onBack) { Text("返回") }
                }
            }

            is VideoResolveUiState.Success -> {
                val result = state.result
                // The selection holds indexes into result.medias, as the in test in onSaveSelected
                // shows.
                val selected = model.selected
                // onSaveSelected reads model.selected again at click time instead of the value
                // captured here, then keeps medias by index. For example, selection {0, 2} over
                // three medias saves items 0 and 2. An empty selection saves nothing. Both save
                // callbacks hand a setter for mediaList to saveMediaOrPrompt so that it can raise
                // the dialog.
                VideoResultSection(
                    model = result,
                    selectedIndexes = selected,
                    onToggleSelect = { model.toggleSelect(it) },
                    onSelectAll = { model.selectAll() },
                    onClearSelection = { model.clearSelection() },
                    onSaveSelected = {
                        val medias = uiState.result.medias.filterIndexed { i, _ -> i in model.selected }
                        if (medias.isNotEmpty()) saveMediaOrPrompt(onSave, { mediaList = it }, medias)
                    },
                    onSaveSingle = { media -> saveMediaOrPrompt(onSave, { mediaList = it }, listOf(media)) },
                    onOpenImage = { url, headers -> previewPair = url to headers },
                    onOpenVideo = { media -> previewMedia = media },
                    onBack = onBack,
                    onSelectQuality = { model.selectQuality(it) },
                )
            }
        }

        // With no image preview, the URL is null and the headers fall back to an empty map.
        ImageViewerOverlay(
            url = previewPair?.first,
            httpHeaders = previewPair?.second ?: emptyMap(),
            onDismiss = { previewPair = null },
        )
        // Receives the media set by onOpenVideo, or null when no video preview is open.
        VideoPreviewOverlay(
            media = previewMedia,
            onDismiss = { previewMedia = null },
        )

        // 待保存的列表里含动图时，先弹出这一层，问用户这次保存想要哪种格式。
        mediaList?.let { medias ->
            val motionCount = medias.count { it.motionUrl.isNotBlank() }
            // The chosen format applies to the motion items; the others keep their own format.
            // onPick clears mediaList before saving, so the dialog goes away on the next
            // recomposition. The medias captured by let stay usable after that.
            showMotionFormatDialog(
                motionCount = motionCount,
                totalCount = medias.size,
                onPick = { format ->
                    mediaList = null
                    val converted = medias.map { formatMedia(it, format) }
                    onSave(converted)
                },
                onDismiss = { mediaList = null },
            )
        }
    }
}

/** 把单个 [VideoMedia] 按用户选的 [format] 改写成保存时的样子。 */
internal fun formatMedia(media: VideoMedia, format: MotionFormat): VideoMedia = if (media.motionUrl.isBlank()) media else when (format) {
    // LIVE：原样返回。
    MotionFormat.LIVE -> media
    // STATIC_IMAGE：抹掉 motionUrl，只留静态部分。
    MotionFormat.STATIC_IMAGE -> media.copy(motionUrl = "")
    // VIDEO：把 motionUrl 当作视频地址，kind 设成 VIDEO，并清掉封面与 motionUrl。
    MotionFormat.VIDEO -> media.copy(
        url = media.motionUrl,
        kind = VideoMediaKind.VIDEO,
        previewUrl = "",
        motionUrl = "",
    )
}

/**
 * 三选一对话框：动图保存格式。
 *
 * 点击半透明背景即取消。
 */
@Composable
private fun showMotionFormatDialog(
    motionCount: Int,
    totalCount: Int,
    onPick: (MotionFormat) -> Unit,
    onDismiss: () -> Unit,
) {
    // A full-screen 50% black scrim. A tap on it calls onDismiss, and indication is null, so the
    // tap shows no ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { onDismiss() },
        contentAlignment = Alignment.Center,
    ) {
        // The empty clickable catches taps on the card so they don't fall through to the scrim and
        // dismiss the dialog. The width stays between 300 and 560 dp.
        Surface(
            modifier = Modifier
                .widthIn(min = 300.dp, max = 560.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { /* consume */ },
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            tonalElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("保存动图", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                // The first wording is used only when some selected items are not motion items.
                // For example, totalCount 3 and motionCount 1 gives the mixed hint naming 1 item.
                // When totalCount equals motionCount, even with several items, the single-item
                // wording is shown.
                val hint = if (totalCount > motionCount) {
                    "所选中有 $motionCount 项是动图（Live 图），其余按原格式保存。要保存成哪种格式？"
                } else {
                    "这是动图（Live 图），要保存成哪种格式？"
                }
                Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))

                // Each option passes its fixed MotionFormat to onPick. The caller's onPick clears
                // mediaList before saving, so the dialog closes after one choice.
                showMotionFormatOption(
                    title = "Live 图（推荐）",
                    desc = "单张图片 + 内嵌动图，iOS/部分相册可播；桌面上按普通图片显示",
                    onClick = { onPick(MotionFormat.LIVE) },
                )
                showMotionFormatOption(
                    title = "静态图片",
                    desc = "只保存封面静图（JPG/PNG）",
                    onClick = { onPick(MotionFormat.STATIC_IMAGE) },
                )
                showMotionFormatOption(
                    title = "视频",
                    desc = "只保存动图部分（MP4/MOV），桌面播放器可直接播放",
                    onClick = { onPick(MotionFormat.VIDEO) },
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel behaves like a scrim tap: onDismiss clears mediaList and nothing is
                    // saved.
                    TextButton(onClick = onDismiss) { Text("取消") }
                }
            }
        }
    }
}

/**
 * One tappable option card with a title and a description line. Unlike the scrim and the dialog
 * card, it keeps the default click indication.
 */
@Composable
private fun showMotionFormatOption(title: String, desc: String, onClick: () -> Unit) {
    // The vertical padding comes before clickable, so the 4 dp gaps between cards fall outside the
    // tap area.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(
                desc,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** 保存前的判断：[medias] 里含动图 → 交给 [setMediaList] 弹格式选择框；没动图 → 直接回调 [onSave]。 */
private fun saveMediaOrPrompt(
    onSave: (List<VideoMedia>) -> Unit,
    setMediaList: (List<VideoMedia>?) -> Unit,
    medias: List<VideoMedia>,
) {
    // A single motion item sends the whole list to the dialog. For example, [photo, live] opens it
    // with motionCount 1 and totalCount 2, and only the live item is rewritten by formatMedia.
    if (medias.any { it.motionUrl.isNotBlank() }) {
        setMediaList(medias)
    } else {
        // With no motion items the list is saved unchanged and no dialog appears.
        onSave(medias)
    }
}
