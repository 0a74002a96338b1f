/*
 * Draws one account card for the drive page: a round avatar letter, the name and a one-line
 * description, plus a usage bar with used/total text when the account is logged in and has a known
 * capacity. A tap calls onClick and a long press calls onLongClick. The caller supplies the quota
 * separately, so a card can be drawn before any capacity has been loaded. The logged-in flag
 * decides both the avatar colours and whether the usage section appears. Byte counts are turned
 * into text by DownloadCacheMaintenance.formatBytes.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.download.DownloadCacheMaintenance
import com.eldeza.app.data.network.model.QuotaInfo

/**
 * 网盘页的一张账号卡片：头像字、名称、说明，登录后有容量时显示用量条。
 * 点击走 [onClick]；[onLongClick] 为 null 时长按无动作（未登录的卡片如此）。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DriveAccountCard(
    account: DriveAccount,
    modifier: Modifier = Modifier,
    quota: QuotaInfo? = null,
    onClick: () -> Unit = {},
    onLongClick: (() -> Unit)? = null,
) {
    // Read once and reused below, so the avatar colours and the usage gate always agree on the
    // same login state within one composition.
    val loggedIn = account.isLoggedIn()
    // The clip comes before combinedClickable, so the press ripple stays inside the same large
    // rounded shape the Card itself draws.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar circle uses primary-container colours when logged in and
                // surface-variant colours otherwise, so logged-out cards look muted.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(
                            if (loggedIn) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surfaceVariant
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        account.avatarText,
                        style = MaterialTheme.typography.titleSmall,
                        color = if (loggedIn) MaterialTheme.colorScheme.onPrimaryContainer
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // weight(1f) gives the text column only the width left after the 40dp avatar, so a
                // long description is cut to one line with an ellipsis instead of widening the
                // row.
                Column(Modifier.weight(1f).padding(start = 16.dp)) {
                    Text(account.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                    Text(
                        account.description,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // 未登录时不显示用量，哪怕还留着上一次的容量。
            if (loggedIn && quota != null && quota.totalBytes > 0) {
                Spacer(Modifier.height(12.dp))
                // The fraction is clamped into 0..1, and the guard above rules out a zero total
                // before dividing. For example, used 3 GiB of 4 GiB gives 0.75, while used 5 GiB
                // of 4 GiB gives 1.25, which is clamped to a full bar.
                LinearProgressIndicator(
                    progress = { (quota.usedBytes.toFloat() / quota.totalBytes).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
                // SpaceBetween places the used amount at the left edge and the total at the right
                // edge, under the bar.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(
                        "已用 ${DownloadCacheMaintenance.formatBytes(quota.usedBytes)}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        "共 ${DownloadCacheMaintenance.formatBytes(quota.totalBytes)}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
