/*
 * Builds the Quark and UC login screens as two setups of one composable that differ in label,
 * login URL, cookie domains and save function; both require the __pus session cookie. The shared
 * composable shows the embedded-browser pane first and, once the pane invokes its switch callback,
 * the manual paste form. Cancel goes to onBack and a successful save goes to onDismiss.
 */
package com.eldeza.app.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.eldeza.app.ui.jcef.JcefLoginPane
import com.eldeza.app.ui.viewmodel.QuarkAccountViewModel
import com.eldeza.app.ui.viewmodel.UCAccountViewModel

/** 夸克网盘登录：内嵌浏览器登录后读取 Cookie；浏览器不可用或用户切换时手动粘贴 Cookie。 */
@Composable
fun QuarkLoginScreen(viewModel: QuarkAccountViewModel, onBack: () -> Unit, onDismiss: () -> Unit) =
    DriveCookieLogin("夸克网盘", "https://pan.quark.cn/", listOf("pan.quark.cn", "quark.cn"), viewModel::saveQuarkAccount, onBack, onDismiss)

/** UC 网盘登录，同夸克。 */
@Composable
fun UCLoginScreen(viewModel: UCAccountViewModel, onBack: () -> Unit, onDismiss: () -> Unit) =
    DriveCookieLogin("UC网盘", "https://drive.uc.cn/", listOf("drive.uc.cn", "uc.cn"), viewModel::saveUCAccount, onBack, onDismiss)

@Composable
private fun DriveCookieLogin(
    platform: String,
    loginUrl: String,
    cookieDomains: List<String>,
    save: suspend (String) -> Boolean,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This starts false and only the pane's switch callback sets it, so the change to manual is
    // one-way.
    var manual by remember { mutableStateOf(false) }
    if (manual) {
        CookieLoginContent(
            title = "${platform}登录",
            loginUrl = loginUrl,
            platform = platform,
            requiredCookieText = "包含 __pus 的完整 Cookie",
            loginBenefit = "",
            onSaveCookie = save,
            onCancel = onBack,
            onSuccess = onDismiss,
        )
    } else {
        // The session cookie name is fixed here, and the manual form's hint names the same cookie,
        // so changing one means changing the other.
        JcefLoginPane(
            loginUrl = loginUrl,
            cookieDomains = cookieDomains,
            sessionCookieNames = listOf("__pus"),
            platform = platform,
            onSaveCookie = save,
            onCancel = onBack,
            onSuccess = onDismiss,
            onSwitchToManual = { manual = true },
        )
    }
}
