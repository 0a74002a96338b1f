/*
 * Dispatches an add-account request for one platform key. It first asks the shared
 * MultiAccountViewModel to prepare that platform, logging and swallowing any failure. It then
 * calls beginAddAccount on the matching per-platform ViewModel and sets that platform's
 * login-dialog flag to true. Each key pairs exactly one ViewModel with one MutableState flag, and
 * the prepare step runs before the per-platform step. An unknown key still runs the prepare step
 * but opens no dialog.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState

import com.eldeza.app.ui.viewmodel.BaiduAccountViewModel
import com.eldeza.app.ui.viewmodel.C139AccountViewModel
import com.eldeza.app.ui.viewmodel.GuangYaAccountViewModel
import com.eldeza.app.ui.viewmodel.ILanzouAccountViewModel
import com.eldeza.app.ui.viewmodel.LanzouAccountViewModel
import com.eldeza.app.ui.viewmodel.MultiAccountViewModel
import com.eldeza.app.ui.viewmodel.Pan115AccountViewModel
import com.eldeza.app.ui.viewmodel.Pan123AccountViewModel
import com.eldeza.app.ui.viewmodel.QuarkAccountViewModel
import com.eldeza.app.ui.viewmodel.UCAccountViewModel
import com.eldeza.app.ui.viewmodel.XunleiAccountViewModel
import com.eldeza.app.util.Log

/**
 * 统一的「添加账号」调度：先清理该平台的登录态，再让对应平台的
 * ViewModel 进入添加流程并打开其登录弹窗。
 */
suspend fun addAccountAction(
    platform: String,
    quarkViewModel: QuarkAccountViewModel,
    ucViewModel: UCAccountViewModel,
    xunleiViewModel: XunleiAccountViewModel,
    baiduViewModel: BaiduAccountViewModel,
    c139ViewModel: C139AccountViewModel,
    pan123ViewModel: Pan123AccountViewModel,
    pan115ViewModel: Pan115AccountViewModel,
    guangyaViewModel: GuangYaAccountViewModel,
    ilanzouViewModel: ILanzouAccountViewModel,
    lanzouViewModel: LanzouAccountViewModel,
    multiAccountViewModel: MultiAccountViewModel,
    showQuarkLogin: MutableState<Boolean>,
    showUCLogin: MutableState<Boolean>,
    showXunleiLogin: MutableState<Boolean>,
    showBaiduLogin: MutableState<Boolean>,
    showC139Login: MutableState<Boolean>,
    showPan123Login: MutableState<Boolean>,
    showPan115Login: MutableState<Boolean>,
    showGuangYaLogin: MutableState<Boolean>,
    showILanzouLogin: MutableState<Boolean>,
    showLanzouLogin: MutableState<Boolean>
) {
    // Start time for the prepare step, used only in the debug log below.
    val t0 = System.currentTimeMillis()
    // 清登录态；失败只记日志，不中断后续流程。
    runCatching { multiAccountViewModel.prepareAddAccount(platform) }.onFailure { e ->
        Log.w("YunX-Main", "prepareAddAccount($platform) 失败：${e.message}")
    }
    val tPrepareEnd = System.currentTimeMillis()
    // Logs the elapsed prepare time; for example, t0=1000 and tPrepareEnd=1250 logs 250ms. A
    // failed prepare is timed the same way, because its exception was already caught.
    Log.d("YunX-Main", "onAddAccount: platform=$platform 清登录态耗时=${tPrepareEnd - t0}ms")
    // Matching is exact and case-sensitive, and there is no else branch, so a key such as "Quark"
    // or an empty string opens no dialog.
    when (platform) {
        "quark" -> {
            // beginAddAccount runs before the flag is set, so the ViewModel enters its add flow
            // before the dialog is requested; every branch keeps this order.
            quarkViewModel.beginAddAccount()
            showQuarkLogin.value = true
        }
        "uc" -> {
            ucViewModel.beginAddAccount()
            showUCLogin.value = true
        }
        "xunlei" -> {
            xunleiViewModel.beginAddAccount()
            showXunleiLogin.value = true
        }
        "baidu" -> {
            baiduViewModel.beginAddAccount()
            showBaiduLogin.value = true
        }
        "c139" -> {
            c139ViewModel.beginAddAccount()
            showC139Login.value = true
        }
        "pan123" -> {
            pan123ViewModel.beginAddAccount()
            showPan123Login.value = true
        }
        "pan115" -> {
            pan115ViewModel.beginAddAccount()
            showPan115Login.value = true
        }
        "guangya" -> {
            guangyaViewModel.beginAddAccount()
            showGuangYaLogin.value = true
        }
        "ilanzou" -> {
            ilanzouViewModel.beginAddAccount()
            showILanzouLogin.value = true
        }
        "lanzou" -> {
            lanzouViewModel.beginAddAccount()
            showLanzouLogin.value = true
        }
    }
}
