/*
 * Turns a failed item's error into an automatic login offer. If the message asks for
 * authentication and the item's URL matches a supported account platform, the account state is
 * marked and refreshed. The login flow then decides whether to start. When it does, a coroutine
 * waits for the item to settle and then launches login or drops the item from the platform's
 * queue.
 */
@file:JvmName("OrbSourceLoginFlowKt")

package com.eldeza.app.orb

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

val orbLoginEntries = setOf(
    "share:QUARK", "share:UC", "share:BAIDU", "share:PAN123", "share:C139",
    "share:XUNLEI", "share:PAN115", "video:DOUYIN", "video:BILIBILI", "video:XHS",
    "video:PIXIV", "site:youtube", "site:tiktok", "site:weibo", "site:x",
    "site:instagram", "site:facebook", "site:vimeo", "site:dailymotion", "site:xigua",
    "site:kuaishou"
)

fun OrbCore.offerSourceLogin(item: OrbItem, error: String) {
    if (!OrbSourceLoginFlow.authenticationRequired(error)) return
    // The first matching target wins, so the order of orbAccountTargets decides between platforms
    // that both match.
    val platform = orbAccountTargets.firstOrNull { orbAccountMatches(it.platform, item.url) }
        ?.platform
        ?: return
    if (platform !in orbLoginEntries) return
    accountStates[platform] = "需要登录验证"
    refreshAccounts()
    if (!sourceLoginFlow.automatic(
            platform,
            settings.optBoolean("rememberLogins", true),
            item
        )
    ) return
    // Captured before the wait, so any newer action on the item cancels this login.
    val revision = item.actionRevision
    scope.launch {
        // Wait up to 10 s for the item to stop running externally and finish saving its selection.
        val stable = withTimeoutOrNull(10_000) {
            while (item.externalRunning || item.selectionSaving) delay(50)
            true
        } == true
        if (
            stable &&
            item.actionRevision == revision &&
            !closing &&
            !item.cancelled &&
            !item.removalPending &&
            item in items &&
            item.status == "需要处理"
        ) login(item, accountPlatform = platform) else sourceLoginFlow.discard(platform, item)
    }
}
