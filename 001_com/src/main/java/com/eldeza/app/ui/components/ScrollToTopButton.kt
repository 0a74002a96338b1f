/*
 * Shows a small circular button that fades and scales in whenever the list is scrolled away from
 * its very start. Clicking it animates the list back to item 0. Visibility is a derivedStateOf
 * over the first visible index and offset, so the button recomposes only when that boolean flips,
 * not on every scrolled pixel. The click starts the scroll in a coroutine scope tied to this
 * composition, so leaving the screen cancels an unfinished scroll.
 */
package com.eldeza.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.eldeza.app.ui.theme.Motion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 滚动到顶部的悬浮按钮。
 *
 * 当 [listState] 不在顶部时显示，点击动画滚回第一项。
 * 使用 Material 3 的小型悬浮按钮样式。
 *
 * @param listState LazyListState 实例
 * @param modifier 修饰符
 */
@Composable
fun ScrollToTopButton(
    listState: LazyListState,
    modifier: Modifier = Modifier,
) {
    val coroutineScope = rememberCoroutineScope()
    val isVisible by remember { derivedStateOf { isScrolledFromTop(listState) } }

    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(Motion.duration(200))) +
            scaleIn(
                animationSpec = tween(Motion.duration(200)),
                initialScale = 0.8f,
            ),
        exit = fadeOut(animationSpec = tween(Motion.duration(150))) +
            scaleOut(
                animationSpec = tween(Motion.duration(150)),
                targetScale = 0.8f,
            ),
    ) {
        // Keyed on the scope and list state, so the button gets the same onClick lambda across
        // recompositions.
        val onClick = remember(coroutineScope, listState) {
            { scrollToTop(coroutineScope, listState) }
        }
        SmallFloatingActionButton(
            onClick = onClick,
            shape = CircleShape,
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            elevation = FloatingActionButtonDefaults.elevation(
                defaultElevation = 6.dp,
                pressedElevation = 8.dp,
            ),
        ) {
            Icon(
                imageVector = Icons.Default.ArrowUpward,
                contentDescription = "返回顶部",
            )
        }
    }
}

/**
 * Index 0 with offset 0 hides the button. Index 0 with offset 5, or index 3 with offset 0, shows
 * it.
 */
private fun isScrolledFromTop(state: LazyListState): Boolean =
    state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset > 0

private fun scrollToTop(scope: CoroutineScope, listState: LazyListState) {
    // The scroll runs in its own coroutine, so the click handler returns at once. A second click
    // starts another animation toward item 0.
    scope.launch { listState.animateScrollToItem(0) }
}
