/*
 * Starts adding an account for one cloud platform chosen by a string key. The shared multi-account
 * view model first clears the login state for that key, and the time this takes is logged. Then
 * the view model for the matching platform is prepared and its login dialog flag is set to true.
 * Ten keys are handled, and each one maps to exactly one view model and one MutableState flag.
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
 * The platform must be one of the ten lowercase keys matched in invoke. Any other value still
 * clears login state but opens no dialog.
 */
private class OnAddAccountLambda(
    private val platform: String,
    private val viewModel: QuarkAccountViewModel,
    private val ucViewModel: UCAccountViewModel,
    private val xunleiViewModel: XunleiAccountViewModel,
    private val baiduViewModel: BaiduAccountViewModel,
    private val c139ViewModel: C139AccountViewModel,
    private val pan123ViewModel: Pan123AccountViewModel,
    private val pan115ViewModel: Pan115AccountViewModel,
    private val guangyaViewModel: GuangYaAccountViewModel,
    private val ilanzouViewModel: ILanzouAccountViewModel,
    private val lanzouViewModel: LanzouAccountViewModel,
    private val multiAccountViewModel: MultiAccountViewModel,
    private val showQuarkLogin: MutableState<Boolean>,
    private val showUCLogin: MutableState<Boolean>,
    private val showXunleiLogin: MutableState<Boolean>,
    private val showBaiduLogin: MutableState<Boolean>,
    private val showC139Login: MutableState<Boolean>,
    private val showPan123Login: MutableState<Boolean>,
    private val showPan115Login: MutableState<Boolean>,
    private val showGuangYaLogin: MutableState<Boolean>,
    private val showILanzouLogin: MutableState<Boolean>,
    private val showLanzouLogin: MutableState<Boolean>
) {
    /**
     * The steps run in a fixed order: clear state, log the elapsed time, then prepare the platform
     * view model and show its dialog.
     */
    suspend operator fun invoke() {
        // This start time measures only prepareAddAccount. For example, a start at 1000 ms and a
        // log at 1250 ms reports 250ms.
        val t = System.currentTimeMillis()
        // Clear the current login state first; a failure is only logged and the login dialog still opens
        runCatching { multiAccountViewModel.prepareAddAccount(platform) }.onFailure { Log.w("YunX-Main", "prepareAddAccount($platform) 失败：${it.message}") }
        Log.d("YunX-Main", "onAddAccount: platform=$platform 清登录态耗时=${System.currentTimeMillis() - t}ms")
        // Matching is exact and case-sensitive. An unknown key matches no branch, so nothing more
        // happens and nothing is logged.
        when (platform) {
            "lanzou" -> {
                // beginAddAccount runs before the flag is set, so the view model has already been
                // prepared when its dialog flag reads true.
                lanzouViewModel.beginAddAccount()
                showLanzouLogin.value = true
            }
            "pan115" -> {
                pan115ViewModel.beginAddAccount()
                showPan115Login.value = true
            }
            "pan123" -> {
                pan123ViewModel.beginAddAccount()
                showPan123Login.value = true
            }
            "xunlei" -> {
                xunleiViewModel.beginAddAccount()
                showXunleiLogin.value = true
            }
            "uc" -> {
                ucViewModel.beginAddAccount()
                showUCLogin.value = true
            }
            "c139" -> {
                c139ViewModel.beginAddAccount()
                showC139Login.value = true
            }
            "baidu" -> {
                baiduViewModel.beginAddAccount()
                showBaiduLogin.value = true
            }
            "quark" -> {
                viewModel.beginAddAccount()
                showQuarkLogin.value = true
            }
            "guangya" -> {
                guangyaViewModel.beginAddAccount()
                showGuangYaLogin.value = true
            }
            "ilanzou" -> {
                ilanzouViewModel.beginAddAccount()
                // Each branch follows the same pattern: prepare first, then raise only its own
                // dialog flag, leaving every other flag untouched.
                showILanzouLogin.value = true
            }
        }
    }
}
