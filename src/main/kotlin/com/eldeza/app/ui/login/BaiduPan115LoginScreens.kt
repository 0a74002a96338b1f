/*
 * Builds the Baidu and 115 login screens as two setups of one shared cookie-login composable. The
 * two setups differ in platform label, login URL, cookie domains, required session cookie names
 * and the view-model save function. The shared composable starts on the embedded-browser pane and
 * swaps to the manual paste form once the pane invokes its switch callback. Both routes hand the
 * cookie string to the same save function, send cancel to onBack and send a successful save to
 * onDismiss.
 */
package com.eldeza.app.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.eldeza.app.ui.jcef.JcefLoginPane
import com.eldeza.app.ui.viewmodel.BaiduAccountViewModel
import com.eldeza.app.ui.viewmodel.Pan115AccountViewModel

/** 百度网盘登录：内嵌浏览器登录后读取 Cookie；浏览器不可用时手动粘贴 Cookie。 */
@Composable
fun BaiduLoginScreen(viewModel: BaiduAccountViewModel, onBack: () -> Unit, onDismiss: () -> Unit) = PanCookieLogin(
    "百度网盘", "https://pan.baidu.com/disk/main", listOf("baidu.com", "pan.baidu.com"), listOf("BDUSS"),
    viewModel::saveBaiduAccount, onBack, onDismiss,
)

/** 115 网盘登录，同百度。 */
@Composable
fun Pan115LoginScreen(viewModel: Pan115AccountViewModel, onBack: () -> Unit, onDismiss: () -> Unit) = PanCookieLogin(
    "115网盘", "https://115.com/", listOf("115.com", "115cdn.com", "115rc.com"), listOf("UID", "CID", "SEID"),
    viewModel::saveCookie, onBack, onDismiss,
)

@Composable
private fun PanCookieLogin(
    platform: String,
    loginUrl: String,
    cookieDomains: List<String>,
    sessionCookieNames: List<String>,
    save: suspend (String) -> Boolean,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This is remembered per composition, so once the pane switches to manual the screen stays on
    // the paste form; nothing here sets it back to false.
    var manual by remember { mutableStateOf(false) }
    if (manual) {
        CookieLoginContent(
            title = "${platform}登录",
            loginUrl = loginUrl,
            platform = platform,
            requiredCookieText = "包含 ${sessionCookieNames.joinToString(" / ")} 的完整 Cookie",
            loginBenefit = "",
            onSaveCookie = save,
            onCancel = onBack,
            onSuccess = onDismiss,
        )
    } else {
        JcefLoginPane(
            loginUrl = loginUrl,
            cookieDomains = cookieDomains,
            sessionCookieNames = sessionCookieNames,
            platform = platform,
            onSaveCookie = save,
            onCancel = onBack,
            onSuccess = onDismiss,
            onSwitchToManual = { manual = true },
        )
    }
}
