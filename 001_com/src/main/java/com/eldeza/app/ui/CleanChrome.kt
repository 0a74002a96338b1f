/*
 * Builds the app's two shared chrome pieces in Compose: a fixed-width left sidebar listing the
 * MainTab entries, and a page header that titles the current tab and hosts caller-supplied
 * actions. Neither keeps selection state. The caller passes the current tab and changes it in
 * onSelect, and each NavItem derives its highlighted look by comparing itself against that tab.
 * The header picks its subtitle with a when expression over MainTab, so a new enum entry will not
 * compile until it gets a branch there.
 */
package com.eldeza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eldeza.app.ui.navigation.MainTab

@Composable
internal fun CleanNavigationSidebar(tab: MainTab, onSelect: (MainTab) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // spacedBy(7.dp) inserts the gap between every child, including the weighted spacer, divider
    // and footer, not only between nav rows.
    Column(Modifier.width(204.dp).fillMaxHeight().background(cs.surface).padding(18.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(Modifier.padding(top = 14.dp, bottom = 30.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(42.dp).clip(RoundedCornerShape(14.dp)).background(cs.primary), contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.Download, null, Modifier.size(25.dp), tint = cs.onPrimary)
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text("净流", color = cs.onSurface, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                Text("下载工作台", color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
        Text("工作空间", Modifier.padding(start = 12.dp, bottom = 9.dp), color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        // Rows follow enum declaration order, and each click lambda captures its own item.
        // Settings is filtered out here so it is drawn only once, in the lower group.
        MainTab.values().filter { it != MainTab.Settings }.forEach { item -> NavItem(item, tab == item) { onSelect(item) } }
        // The weighted spacer takes all leftover height, which pushes the divider, Settings and
        // footer to the bottom. This works only because the Column uses fillMaxHeight.
        Spacer(Modifier.weight(1f))
        HorizontalDivider(color = cs.outlineVariant.copy(alpha = .55f))
        Spacer(Modifier.height(8.dp))
        // Settings is pinned below the divider, apart from the other tabs
        NavItem(MainTab.Settings, tab == MainTab.Settings) { onSelect(MainTab.Settings) }
        Text("专注每一次下载", Modifier.padding(start = 12.dp, top = 12.dp, bottom = 12.dp), color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable private fun NavItem(tab: MainTab, selected: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Modifier order matters. Clipping before the background rounds the fill, and clipping before
    // clickable keeps the ripple inside the rounded shape. Padding after clickable makes the whole
    // padded area tappable.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (selected) cs.primaryContainer else cs.surface).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
        // The tab title doubles as the icon's content description.
        Icon(if (selected) tab.selectedIcon else tab.unselectedIcon, tab.title, Modifier.size(21.dp), tint = if (selected) cs.primary else cs.onSurfaceVariant)
        Spacer(Modifier.width(13.dp))
        Text(tab.title, color = if (selected) cs.primary else cs.onSurfaceVariant, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun CleanPageHeader(tab: MainTab, actions: @Composable RowScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 30.dp, vertical = 23.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(tab.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(5.dp))
                // The when must be exhaustive because its result is the String argument, so each
                // tab needs its own subtitle.
                Text(when (tab) { MainTab.Resolve -> "把需要的内容，留在自己的设备里"; MainTab.Drive -> "管理登录账号，浏览网盘中的文件"; MainTab.Download -> "查看进度、继续任务，整理已完成的文件"; MainTab.Settings -> "按自己的习惯安排下载与储存" }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // actions run in RowScope, so callers can use weight or align. The weight(1f) title
            // column takes the free width and leaves the actions at the end.
            Row(verticalAlignment = Alignment.CenterVertically) { actions() }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .45f))
    }
}
