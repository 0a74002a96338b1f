/*
 * Chooses, per video platform, between an embedded browser login and a manual cookie-paste panel.
 * Both hand the cookie string to one shared save lambda, which counts a login as successful when
 * the view model's save returns non-null. The fallback flag is remembered per platform, so a new
 * platform starts again from its own default.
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
 * 视频账号登录入口页：
 *   - 有网页登录地址且不限于手动 Cookie 的平台：内嵌 JCEF 浏览器登录并采集 Cookie；
 *   - 其余平台，或用户从浏览器切换到手动时：显示“手动导入 Cookie”面板。
 */
@Composable
fun VideoLoginScreen(
    platform: VideoPlatform,
    newAccount: Boolean,
    viewModel: VideoAccountViewModel,
    onClose: () -> Unit,
    onSuccess: () -> Unit,
) {
    // 仅支持手动 Cookie 的平台一开始就显示导入面板
    var showCookieFallback by remember(platform) {
        mutableStateOf(platform.manualCookieOnly)
    }
    val save: suspend (String) -> Boolean = { cookie ->
        viewModel.save(platform, cookie, newAccount) != null
    }
    // The embedded browser also needs a non-blank login URL, so a platform with a blank loginUrl
    // gets the manual panel even when manualCookieOnly is false.
    val useJcef = platform.loginUrl.isNotBlank() && !platform.manualCookieOnly

    when {
        !useJcef || showCookieFallback -> {
            CookieLoginContent(
                title = "${platform.displayName}登录",
                loginUrl = platform.loginUrl.ifBlank { "https://${platform.cookieDomain}" },
                platform = platform.displayName,
                requiredCookieText = "包含 ${platform.sessionCookieNames().joinToString(" / ")} 的完整 Cookie",
                loginBenefit = platform.loginBenefit,
                onSaveCookie = save,
                onCancel = onClose,
                onSuccess = onSuccess,
            )
        }
        else -> {
            JcefLoginPane(
                loginUrl = platform.loginUrl,
                cookieDomains = listOf(platform.cookieDomain),
                sessionCookieNames = platform.sessionCookieNames(),
                platform = platform.displayName,
                onSaveCookie = save,
                onCancel = onClose,
                onSuccess = onSuccess,
                onSwitchToManual = { showCookieFallback = true },
            )
        }
    }
}

/**
 * Lists the session cookie names each platform's login must yield; other platforms get an empty
 * list.
 */
private fun VideoPlatform.sessionCookieNames(): List<String> = when (this) {
    VideoPlatform.BILIBILI -> listOf("SESSDATA")
    VideoPlatform.XHS -> listOf("web_session")
    VideoPlatform.PIXIV -> listOf("PHPSESSID")
    else -> emptyList()
}
