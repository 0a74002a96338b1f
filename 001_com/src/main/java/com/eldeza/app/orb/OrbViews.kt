/*
 * Draws the Orb window with Compose: three colour constants, a collapsed round orb that opens into
 * the full panel, the panel's title row and one card per library item. The shared
 * MutableState<Boolean> expanded carries the open or closed state. A click on the orb sets it
 * true, the title row's collapse button sets it false, and RunOrbSurfaceContent reads it to pick
 * its branch. Item cards choose their buttons from the item's status string, and every button
 * calls straight into OrbCore.
 */
package com.eldeza.app.orb

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope

/** Main text colour of the Orb. */
val Ink = Color(0xFF1F2A24)

/** Secondary text colour. */
val Muted = Color(0xFF6B7A70)

/** Accent colour. */
val Violet = Color(0xFF6F4BD8)

/**
 * Passes straight through to OrbSystemClipboard.read, so whatever it returns or throws reaches the
 * caller unchanged.
 */
fun readClipboardText(): String = OrbSystemClipboard.read()

/** Collapsed: a round orb showing the status; a click expands to the [OrbContent] panel. */
@Composable
internal fun RunOrbSurfaceContent(
    window: FrameWindowScope,
    core: OrbCore,
    expanded: MutableState<Boolean>,
    quit: () -> Unit,
): @Composable () -> Unit = {
    if (expanded.value) {
        // OrbContent yields a composable, and the trailing () draws it here; without that call
        // nothing would show.
        OrbContent(window, core, expanded, quit)()
    } else {
        // The click target fills the whole window, not only the 72 dp circle, so a click anywhere
        // expands the panel.
        Box(Modifier.fillMaxSize().clickable { expanded.value = true }, contentAlignment = Alignment.Center) {
            Box(Modifier.size(72.dp).background(if (core.needsAttention) Violet else Ink, CircleShape), contentAlignment = Alignment.Center) {
                // An ellipsis replaces the label while core.busy is true, while the circle colour
                // above shows needsAttention separately.
                Text(if (core.busy) "…" else "卡布", color = Color.White, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Title row of the panel (the window is dragged by it) with the collapse button. */
@Composable
fun DragHeader(core: OrbCore, expanded: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(if (core.receiving) Violet else Muted, CircleShape))
        Spacer(Modifier.size(8.dp))
        // weight(1f) gives the title all remaining width, which pushes the collapse button to the
        // row's right end.
        Text("Talnoro 卡布", color = Ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        TextButton(onClick = { expanded.value = false }) { Text("收起", color = Muted) }
    }
}

/** One library row: title, status and detail, progress, and the actions its status allows. */
@Composable
fun ItemRow(item: OrbItem, core: OrbCore) {
    Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(12.dp)) {
        Text(item.title, color = Ink, fontWeight = FontWeight.Medium, maxLines = 1)
        Text("${item.status} · ${item.detail}", color = Muted, fontSize = 12.sp, maxLines = 2)
        if (item.status == "获取中") {
            // A non-negative progress draws a determinate bar (0.25 fills a quarter), and a
            // negative value falls back to the indeterminate bar.
            if (item.progress >= 0f) LinearProgressIndicator(progress = { item.progress }, Modifier.fillMaxWidth(), color = Violet)
            else LinearProgressIndicator(Modifier.fillMaxWidth(), color = Violet)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Any status not listed here, including unknown ones, lands in else and offers retry.
            when (item.status) {
                "识别中", "获取中", "排队中" -> TextButton(onClick = { core.stop(item) }) { Text("暂停") }
                "已保存" -> {
                    TextButton(onClick = { core.open(item) }) { Text("打开") }
                    TextButton(onClick = { core.revealItem(item) }) { Text("位置") }
                    TextButton(onClick = { core.setFavorite(item, !item.favorite) }) { Text(if (item.favorite) "取消收藏" else "收藏") }
                }
                "等你选择" -> TextButton(onClick = { core.saveSelected(item) }) { Text("保存") }
                else -> TextButton(onClick = { core.retry(item) }) { Text("继续") }
            }
            // Remove sits outside the when, so it appears for every status.
            TextButton(onClick = { core.remove(item) }) { Text("移除") }
        }
    }
}

/**
 * Lets a lazy list item block call the card directly; both arguments go to ItemRow unchanged.
 */
@Composable
fun LazyItemScope.ContentCard(item: OrbItem, core: OrbCore) = ItemRow(item, core)
