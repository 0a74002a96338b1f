/*
 * Shows a login screen for a video platform, picking either an embedded JCEF web login or a manual
 * cookie-paste form. Both paths pass the cookie string to one shared save lambda, which asks the
 * view model to store it and counts a non-null result as success. A remembered flag lets the web
 * pane switch to the paste form. Platforms marked manual-cookie-only start on the paste form. A
 * local lookup gives each platform's required cookie keys, which feed both the pane and the paste
 * hint.
 */
package com.eldeza.app.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.ui.jcef.JcefLoginPane
import com.eldeza.app.ui.viewmodel.VideoAccountViewModel

/**
 * 视频平台登录。支持网页登录的平台用 JCEF 嵌入登录并提取 Cookie；其余平台沿用
 * “复制 Cookie 粘贴”的兜底。网页登录页也可切换到粘贴兜底。
 */
@Composable
fun VideoLoginScreen(
    platform: VideoPlatform,
    newAccount: Boolean,
    viewModel: VideoAccountViewModel,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val target = platform
    // Keying remember on target resets the flag when the platform changes, so choosing paste on
    // one platform does not carry over to another.
    var showPaste by remember(target) { mutableStateOf(target.manualCookieOnly) }

    // 保存 Cookie，返回是否保存成功。
    val save: suspend (String) -> Boolean = { value ->
        viewModel.save(target, value, newAccount) != null
    }

    // Web login needs a non-blank login URL and a platform not flagged manual-only. Otherwise the
    // else branch always shows the paste form, whatever showPaste holds.
    val canWebLogin = target.loginUrl.isNotBlank() && !target.manualCookieOnly
    when {
        // JCEF 嵌入登录。
        canWebLogin && !showPaste -> JcefLoginPane(
            loginUrl = target.loginUrl,
            cookieDomains = listOf(target.cookieDomain),
            requiredCookieKeys = cookieKeysFor(target),
            platformName = target.displayName,
            onCookieCaptured = save,
            onBack = onBack,
            onSaved = onSaved,
            onPasteFallback = { showPaste = true },
        )

        // 粘贴兜底：无网页登录的平台，或手动切换到粘贴。
        else -> CookieLoginContent(
            title = "${target.displayName}登录",
            targetUrl = target.loginUrl.ifBlank { "https://${target.cookieDomain}" },
            platformName = target.displayName,
            cookieHint = "包含 ${cookieKeysFor(target).joinToString(" / ")} 的完整 Cookie",
            benefit = target.loginBenefit,
            saveCookie = save,
            onBack = onBack,
            onSaved = onSaved,
        )
    }
}

/** 该平台登录所需的核心 Cookie key。 */
private fun cookieKeysFor(platform: VideoPlatform): List<String> = when (platform) {
    // Unlisted platforms get an empty list, so the pane receives no required keys and the hint
    // lists no key names.
    VideoPlatform.BILIBILI -> listOf("SESSDATA")
    VideoPlatform.XHS -> listOf("web_session")
    VideoPlatform.PIXIV -> listOf("PHPSESSID")
    else -> emptyList()
}
