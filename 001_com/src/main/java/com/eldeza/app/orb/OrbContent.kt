/*
 * Draws the expanded panel of a desktop floating window as one Compose column: a draggable header,
 * a status headline and message, an input row, the received-items list and a footer. The panel
 * reads everything it shows from core (receiving, message, items) and sends every action back to
 * core (submit, reveal, flipping receiving). Only the draft input text is held locally.
 * expandedDelegate is passed straight to DragHeader, and quit is called as given.
 */
package com.eldeza.app.orb

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Launch
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.foundation.window.WindowDraggableArea
import kotlin.text.isBlank

/**
 * 展开态面板：标题、输入框、最近列表、底部状态栏。
 */
class OrbContent(
    private val window: FrameWindowScope,
    private val core: OrbCore,
    private val expandedDelegate: MutableState<Boolean>,
    private val quit: () -> Unit,
) {
    /**
     * The operator form lets the host call an OrbContent instance like a composable function. It
     * must run inside the window's composition, because the header depends on the FrameWindowScope
     * held in window.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxSize().padding(22.dp)) {
            // Only the header is wrapped in WindowDraggableArea, so pressing and dragging there
            // moves the whole window. The input and list below keep their normal pointer handling.
            window.WindowDraggableArea { DragHeader(core, expandedDelegate) }

            Spacer(Modifier.height(22.dp))
            // The headline text is chosen from core.receiving, the same flag the footer dot and
            // toggle use, so all three always agree.
            Text(
                if (core.receiving) "复制就好，\n我在这里接住。" else "歇一会儿，\n需要时再叫我。",
                color = Ink, fontSize = 27.sp, fontWeight = FontWeight.SemiBold, lineHeight = 35.sp,
            )
            Spacer(Modifier.height(8.dp))
            // The message is capped at two lines so a long status cannot push the input row and
            // list down.
            Text(core.message, color = Muted, fontSize = 12.sp, maxLines = 2)
            Spacer(Modifier.height(18.dp))

            // remember keeps the draft across recompositions, but it starts empty again whenever
            // this part of the composition is recreated.
            var inputText by remember { mutableStateOf("") }
            // A draft that is empty or only whitespace, such as "   ", is replaced by clipboard
            // text before the submit. The field is cleared after each submit, including when the
            // clipboard was used.
            val submitInput: () -> Unit = {
                val txt = if (inputText.isBlank()) readClipboardText() else inputText
                core.submit(txt)
                inputText = ""
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(18.dp))
                    .border(1.dp, Color(0xFFE2E9E1), RoundedCornerShape(18.dp))
                    .padding(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Any edit whose result would be longer than 65536 characters is ignored as a
                // whole. For example, pasting 70000 characters into an empty field leaves it empty
                // rather than truncating the paste.
                TextField(
                    value = inputText,
                    onValueChange = { if (it.length <= 65536) inputText = it },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(fontSize = 13.sp),
                    placeholder = {
                        Text("留空则处理剪贴板", fontSize = 13.sp, color = Muted)
                    },
                    maxLines = 3,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
                // This button is the only way to submit from this panel. No keyboard action is
                // wired to submitInput.
                FilledIconButton(
                    onClick = submitInput,
                    modifier = Modifier.size(38.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = Ink,
                    ),
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.Send, "提交",
                        tint = Color.White, modifier = Modifier.size(18.dp),
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The label switches on the same core.items emptiness check that chooses between
                // the placeholder and the list below.
                Text(
                    if (core.items.isEmpty()) "准备好接收" else "最近收到的内容",
                    color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                )
                // The icon-only button passes core::reveal as a method reference, so it calls
                // reveal with no arguments.
                TextButton(
                    onClick = core::reveal,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Icon(
                        Icons.Default.Launch, "唤起前台助手",
                        tint = Violet, modifier = Modifier.size(16.dp),
                    )
                }
            }

            // Both branches use weight(1f) to take the leftover height, which keeps the footer
            // pinned to the bottom whether the list is empty or not.
            if (core.items.isEmpty()) {
                Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("·  ·  ·", color = Color(0xFFB8C8BA), fontSize = 28.sp)
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "视频、图片、声音或文件\n先把链接交给我",
                            color = Muted, fontSize = 13.sp,
                            textAlign = TextAlign.Center, lineHeight = 23.sp,
                        )
                    }
                }
            } else {
                // 以 id 为 key，列表更新时复用已有项
                LazyColumn(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Item ids must be unique within core.items, because LazyColumn throws when
                    // two items share a key. contentType returns null for every row, so all rows
                    // are treated as one type when reused.
                    items(
                        core.items,
                        key = { item -> item.id },
                        contentType = { null },
                    ) { item ->
                        ItemRow(item, core)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The 6dp dot is green while receiving and muted otherwise, giving a visual status
                // beside the toggle text.
                Box(
                    Modifier.size(6.dp).background(
                        if (core.receiving) Color(0xFF48AD79) else Muted, CircleShape,
                    ),
                )
                Spacer(Modifier.width(6.dp))
                // Tapping flips core.receiving directly. The label, the dot and the headline all
                // read that same flag.
                TextButton(
                    onClick = { core.receiving = !core.receiving },
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text(
                        if (core.receiving) "剪贴板接收中" else "点击启动抓取",
                        color = Muted, fontSize = 12.sp,
                    )
                }
                // The weighted spacer takes all free width, pushing the quit button to the right
                // edge.
                Spacer(Modifier.weight(1f))
                // quit is called straight from the click, with no confirmation step.
                TextButton(onClick = quit, contentPadding = PaddingValues(0.dp)) {
                    Text("退出", color = Muted, fontSize = 12.sp)
                }
            }
        }
    }
}
