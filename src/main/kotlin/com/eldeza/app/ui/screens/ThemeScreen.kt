/*
 * Builds the theme settings screen: dark mode, seed colour (presets or a custom RGB dialog), where
 * the main window opens, and motion switches. Dark mode, colour mode, seed colour and reduced
 * motion are read and written through ThemeController and MotionPolicy. Startup position and
 * splash fade-in are written to a SettingsRepository and mirrored in local state that drives the
 * UI. The colour dialog sits outside the scrolling column; ThemeScreen shows it while
 * showColorPicker is true, and the dialog clears that flag itself on confirm, cancel or dismiss.
 * Choosing a custom window position runs the picker on the IO dispatcher and reports the result by
 * snackbar.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Colorize
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Rocket
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.ui.theme.MotionPolicy
import com.eldeza.app.ui.theme.ThemeController
import com.eldeza.app.ui.theme.readableSeedForeground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 预设主题色（名称, 0xAARRGGBB）；第一项是默认蓝色。 */
val presetColors: List<Pair<String, Long>> = listOf(
    "默认蓝" to 0xFF415F91,
    "青绿" to 0xFF006A60,
    "森林绿" to 0xFF3B6939,
    "琥珀" to 0xFF7D5800,
    "珊瑚红" to 0xFF9C4146,
    "葡萄紫" to 0xFF6B4FA0,
    "樱花粉" to 0xFF8E4A6E,
)

/** 主题页：深色模式、主题色（预设或自定义）、主窗口启动位置与动画。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThemeScreen(onBack: () -> Unit) {
    // Remembered, so one repository instance serves the screen across recompositions. The two
    // mutableStateOf values below take their first value from it only once.
    val settings = remember { SettingsRepository() }
    val scope = rememberCoroutineScope()
    val showColorPicker = remember { mutableStateOf(false) }
    // Setting changes go to the repository and to these copies together. The rows read the copies,
    // so a choice shows up at once.
    val startupPosition = remember { mutableStateOf(settings.startupPosition) }
    val splashFadeIn = remember { mutableStateOf(settings.splashFadeIn) }
    // Read here, in composition, because the click handler's coroutine cannot read
    // CompositionLocals. The pixel density is then passed to pickPosition.
    val density = LocalDensity.current.density
    val colorMode = ThemeController.colorMode

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopAppBar(title = { Text("主题") }, navigationIcon = { ThemeBackButtonContent(onBack)() })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SettingsSection({ Icon(Icons.Outlined.DarkMode, null) }, "深色模式", null) {
                // Modes are stored as 0, 1 and 2. The row whose number equals
                // ThemeController.darkMode gets the filled radio.
                listOf(0 to "跟随系统", 1 to "浅色", 2 to "深色").forEach { (mode, label) ->
                    ChoiceRow(label, ThemeController.darkMode == mode) { ThemeController.updateDarkMode(mode) }
                }
            }
            SettingsSection({ Icon(Icons.Outlined.Palette, null) }, "主题色", null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("自定义主题色", style = MaterialTheme.typography.bodyLarge)
                        AnimatedContent(colorMode) { mode -> ColorModeLabelContent(mode)(this) }
                    }
                    // The switch maps on to mode 2 and off to mode 0. Any other value of colorMode
                    // shows as off.
                    Switch(checked = colorMode == 2, onCheckedChange = { ThemeController.updateColorMode(if (it) 2 else 0) })
                }
                // The presets and the custom swatch appear, animated, only while the custom colour
                // mode is on.
                AnimatedVisibility(colorMode == 2) {
                    LazyRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(
                            presetColors.size,
                            key = PresetColorItemKey({ _, item -> (item as Pair<*, *>).second as Long }, presetColors),
                            contentType = PresetColorItemType(presetColors),
                        ) { index -> PresetColorItemContent(presetColors, colorMode)(this, index) }
                        item { CustomColorOptionItems(colorMode, showColorPicker)(this) }
                    }
                }
            }
            SettingsSection({ Icon(Icons.Outlined.Rocket, null) }, "启动与动画", null) {
                listOf("last" to "在上次关闭的位置打开", "custom" to "在自定义位置打开", "system" to "由系统决定").forEach { (value, label) ->
                    ChoiceRow(label, startupPosition.value == value) {
                        settings.startupPosition = value
                        startupPosition.value = value
                    }
                }
                if (startupPosition.value == "custom") {
                    TextButton(onClick = {
                        scope.launch {
                            // The starting point falls back in order: the saved custom position,
                            // then the last window position, then (100, 100) when neither exists.
                            val initial = settings.getWindowCustomPosition() ?: settings.getWindowLastPosition() ?: (100 to 100)
                            // Keeps only the low 24 bits and drops alpha; for example, 0xFF123456
                            // becomes 0x123456.
                            val rgb = (ThemeController.seedColor and 0xFFFFFF).toInt()
                            // The picker runs off the main thread, so the UI keeps drawing while
                            // it blocks. A null result is reported as the picker failing to open,
                            // and nothing is saved.
                            val picked = withContext(Dispatchers.IO) { pickPosition(1200, 800, initial, density, rgb) }
                            if (picked == null) {
                                SnackbarController.show("无法打开位置拾取器，主窗口将在上次的位置打开")
                            } else {
                                // Only a non-null pick overwrites the stored custom position, and
                                // the message shows the saved x and y.
                                settings.setWindowCustomPosition(picked.x, picked.y)
                                SnackbarController.show("已保存主窗口位置（${picked.x}, ${picked.y}）")
                            }
                        }
                    }) { Text("选择位置…") }
                }
                SwitchRow("启动时淡入", splashFadeIn.value) {
                    settings.splashFadeIn = it
                    splashFadeIn.value = it
                }
                // Reduced motion is read and written through MotionPolicy, so unlike the two rows
                // above it has no local mirror.
                SwitchRow("减少动画", MotionPolicy.userReducedMotion) { MotionPolicy.updateUserReducedMotion(it) }
            }
        }
    }

    // The dialog is shown outside the scrolling column. It seeds its sliders from the seed colour
    // that is current when it first opens.
    if (showColorPicker.value) {
        CustomColorDialog(ThemeController.seedColor, showColorPicker)
    }
}

/** 一个预设色卡：圆形色块与名称，选中时带勾。 */
@Composable
fun ColorSelectionItem(color: Long, name: String, isSelected: Boolean, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick).padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Swatch(Color(color), isSelected) {
            // The tick is tinted with readableSeedForeground of the same colour as the swatch
            // behind it.
            if (isSelected) Icon(Icons.Rounded.Check, contentDescription = "已选", tint = readableSeedForeground(Color(color)))
        }
        Text(name, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp))
    }
}

/** 自定义颜色的色卡：显示当前主色，点开取色器。 */
@Composable
fun CustomColorButton(isCustom: Boolean, seed: Long, onClick: () -> Unit) {
    // Until custom mode is on, the swatch shows the neutral surfaceVariant colour instead of the
    // seed. It gets the selection ring only once custom mode is on.
    val color = if (isCustom) Color(seed) else MaterialTheme.colorScheme.surfaceVariant
    Column(Modifier.clickable(onClick = onClick).padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Swatch(color, isCustom) {
            Icon(Icons.Outlined.Colorize, contentDescription = null, tint = readableSeedForeground(color))
        }
        Text("自定义", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
private fun Swatch(color: Color, selected: Boolean, content: @Composable () -> Unit) {
    // An unselected swatch still draws a transparent ring, so selecting one does not change its
    // size or shift its neighbours.
    val ring = if (selected) MaterialTheme.colorScheme.onSurface else Color.Transparent
    // The border sits at the 40 dp edge, and then 4 dp of padding leaves a 32 dp filled circle
    // inside the ring.
    Box(
        Modifier.size(40.dp).border(2.dp, ring, CircleShape).padding(4.dp).background(color, CircleShape),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** 取色器：红、绿、蓝三个滑块与预览；确定后设为主色。 */
@Composable
private fun CustomColorDialog(initial: Long, show: MutableState<Boolean>) {
    // Splits the seed into [red, green, blue]; for example, 0xFF336699 gives [0x33, 0x66, 0x99].
    // Remember has no key, so later changes to initial are ignored while the dialog stays open.
    val rgb = remember { mutableStateOf(listOf((initial shr 16) and 0xFF, (initial shr 8) and 0xFF, initial and 0xFF)) }
    // Reassembles the channels with alpha forced to 0xFF, so [0x33, 0x66, 0x99] becomes
    // 0xFF336699. This value feeds both the preview box and the confirm button.
    val argb = 0xFF000000 or (rgb.value[0] shl 16) or (rgb.value[1] shl 8) or rgb.value[2]
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("自定义主题色") },
        text = {
            Column {
                Box(Modifier.fillMaxWidth().height(40.dp).background(Color(argb), MaterialTheme.shapes.medium))
                Spacer(Modifier.height(8.dp))
                listOf("红", "绿", "蓝").forEachIndexed { i, label ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(label, Modifier.width(24.dp))
                        // Each change copies the list and replaces one entry, so the state object
                        // changes and the preview recomposes. toLong truncates, so 127.9 stores
                        // 127.
                        Slider(
                            value = rgb.value[i].toFloat(),
                            onValueChange = { v -> rgb.value = rgb.value.toMutableList().also { it[i] = v.toLong() } },
                            valueRange = 0f..255f,
                            modifier = Modifier.weight(1f),
                        )
                        // Shows the channel as two-digit upper-case hex; for example, 10 shows as
                        // 0A.
                        Text("%02X".format(rgb.value[i]), Modifier.width(28.dp))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                ThemeController.updateColorMode(2)
                ThemeController.updateSeedColor(argb)
                show.value = false
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("取消") } },
    )
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // onClick is null, so the radio itself takes no clicks and the whole clickable row handles
        // the tap.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
