/*
 * Shows a small floating button that fades and scales in once the list leaves its top, and
 * animates back to the first item on tap. Visibility is a derived boolean over the first visible
 * index and scroll offset, so the button recomposes only when that value flips. Enter and exit
 * combine fading with scaling between 0.8 and full size. The exit runs shorter than the entry.
 */
package com.eldeza.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.tween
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
import kotlinx.coroutines.launch

/**
 * 悬浮"回到顶部"按钮。
 *
 * - 列表离开顶部时淡入，回到顶部时淡出，避免在顶部干扰
 * - 点击触发 `animateScrollToItem(0)`
 * - 位置由调用方通过 modifier 控制
 */
@Composable
fun ScrollToTopButton(
    listState: LazyListState,
    modifier: Modifier = Modifier,
) {
    // The scope is tied to this composition, so a running scroll animation is cancelled if the
    // button leaves the composition.
    val scope = rememberCoroutineScope()
    val showButton by remember {
        derivedStateOf {
            // At index 0 with offset 0 the button hides; at index 0 with offset 5, or at index 3,
            // it shows.
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0
        }
    }
    // 进出场时长经 Motion.duration 换算
    val enterTween = tween<Float>(Motion.duration(200))
    // The exit's base duration is shorter than the entry's.
    val exitTween = tween<Float>(Motion.duration(150))
    AnimatedVisibility(
        visible = showButton,
        modifier = modifier,
        enter = fadeIn(enterTween) + scaleIn(enterTween, initialScale = 0.8f),
        exit = fadeOut(exitTween) + scaleOut(exitTween, targetScale = 0.8f),
    ) {
        // Keying on scope and listState keeps the same click lambda across recompositions until
        // either changes.
        val onTap = remember(scope, listState) {
            {
                scope.launch { listState.animateScrollToItem(0) }
                // Returning Unit makes the lambda a () -> Unit instead of returning the launched
                // Job, which matches onClick.
                Unit
            }
        }
        SmallFloatingActionButton(
            onClick = onTap,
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
                contentDescription = "回到顶部",
            )
        }
    }
}
