package com.eldeza.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.db.VideoAccountEntity
import com.eldeza.app.data.network.video.VideoParsers
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.ui.items.logoAsset

/**
 * Renders the video-platform account cards in a grid of [columns] cards per row.
 *
 * Every platform in [VideoParsers.supportedPlatforms] gets a card regardless of
 * whether the user is logged in. Logged-in platforms call [onManage];
 * not-yet-logged-in platforms call [onLogin]; platforms that need no login
 * render as plain informational cards. The number of stored accounts per
 * platform is shown in the card's status line.
 */
@Composable
fun VideoAccountSection(
    accountsByPlatform: Map<VideoPlatform, VideoAccountEntity>,
    accounts: List<VideoAccountEntity>,
    onLogin: (VideoPlatform) -> Unit,
    onManage: (VideoPlatform) -> Unit,
    columns: Int = 1,
) {
    // With no key, the platform list is read once and kept while this composable stays in the
    // composition.
    val platforms = remember { VideoParsers.supportedPlatforms }
    // Counts are keyed by the stored `platform` value and looked up by `platform.name`, so an
    // account is counted only when that value equals the enum name exactly. A platform with no
    // matching accounts gets 0.
    val countByPlatform = remember(accounts) {
        accounts.groupingBy { it.platform }.eachCount()
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // `chunked` throws for a size below 1. With columns ≤ 0 each row holds one card, and the
        // padding `repeat` below gets a negative count and adds nothing.
        platforms.chunked(columns.coerceAtLeast(1)).forEach { rowPlatforms ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowPlatforms.forEach { platform ->
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Whether the card counts as logged in depends on `accountsByPlatform`.
                        // `accountCount` only affects the status text.
                        VideoPlatformCard(
                            platform = platform,
                            account = accountsByPlatform[platform],
                            accountCount = countByPlatform[platform.name] ?: 0,
                            onLogin = onLogin,
                            onManage = onManage,
                        )
                    }
                }
                // Pad the row with invisible Spacers when the platform count
                // doesn't divide evenly by [columns] so the last cards keep
                // the same column width as their siblings on the previous row.
                repeat(columns - rowPlatforms.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VideoPlatformCard(
    platform: VideoPlatform,
    account: VideoAccountEntity?,
    accountCount: Int,
    onLogin: (VideoPlatform) -> Unit,
    onManage: (VideoPlatform) -> Unit,
) {
    val handler = when {
        !platform.needsLogin -> null // no login needed: card is informational only
        // The outer braces are the `when` branch and the inner braces are the lambda, so `handler`
        // holds a callback instead of calling `onManage` right away.
        account != null -> { { onManage(platform) } }
        else -> { { onLogin(platform) } }
    }
    val container = MaterialTheme.colorScheme.surfaceContainerLow
    val contentBody: @Composable ColumnScope.() -> Unit = {
        VideoPlatformCardContent(
            platform = platform,
            account = account,
            accountCount = accountCount,
            onLogin = onLogin,
            onManage = onManage,
        )
    }
    // Only the `onClick` overload of `Card` is clickable, so platforms that need no login use the
    // plain overload and get no click handling.
    if (handler != null) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            onClick = handler,
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = container),
            content = contentBody,
        )
    } else {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = container),
            content = contentBody,
        )
    }
}

@Composable
private fun VideoPlatformCardContent(
    platform: VideoPlatform,
    account: VideoAccountEntity?,
    accountCount: Int,
    onLogin: (VideoPlatform) -> Unit,
    onManage: (VideoPlatform) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
    ) {
        Image(
            painter = painterResource(platform.logoAsset()),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .size(40.dp)
                .alpha(if (platform.needsLogin && account == null) 0.45f else 1f),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp),
        ) {
            Text(
                text = platform.displayName,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = platformStatusText(platform, account, accountCount),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // This button repeats the card's own click target. No-login platforms get no button.
        if (platform.needsLogin) {
            if (account != null) {
                TextButton(onClick = { onManage(platform) }) {
                    Text("管理")
                }
            } else {
                TextButton(onClick = { onLogin(platform) }) {
                    Text("登录")
                }
            }
        }
    }
}

/**
 * Builds the status line shown under each platform's title: platforms that
 * need no login get a "无需登录" hint; logged-in platforms show the account's
 * label.
 *
 * Label preference: a non-blank `remark` wins over `nickname`, and a non-blank
 * `nickname` wins over the bare "已登录" placeholder.
 *
 * When [count] is greater than 1, " · 共 N 个账号" is appended.
 */
private fun platformStatusText(
    platform: VideoPlatform,
    account: VideoAccountEntity?,
    count: Int,
): String {
    if (!platform.needsLogin) return "无需登录，直接解析"
    if (account == null) return "未登录"
    // A blank remark falls through to the nickname, and a blank nickname falls through to "已登录".
    // For example, remark "  " with nickname "A" and count 3 gives "A · 共 3 个账号". Counts of 0 or 1
    // give the label alone.
    val primary = account.remark?.takeIf { it.isNotBlank() }
        ?: account.nickname?.takeIf { it.isNotBlank() }
    val label = primary ?: "已登录"
    return if (count > 1) "$label · 共 $count 个账号" else label
}
