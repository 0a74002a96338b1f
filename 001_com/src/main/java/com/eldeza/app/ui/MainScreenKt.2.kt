package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.network.GitHubMirror
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.data.prefs.SettingsRepository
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
import com.eldeza.app.ui.viewmodel.VideoAccountViewModel
import com.eldeza.app.ui.viewmodel.XunleiAccountViewModel
import com.eldeza.app.util.CookieCleaner
import com.eldeza.app.util.TrayManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ==================== 设置读取 ====================

private fun readDownloadRetryCount(repository: SettingsRepository): Int =
    repository.downloadRetryCount

private fun readKeepAwakeWhileDownloading(repository: SettingsRepository): Boolean =
    repository.keepAwakeWhileDownloading

private fun readNotificationShowSpeed(repository: SettingsRepository): Boolean =
    repository.notificationShowSpeed

private fun readDirectWriteSingleThread(repository: SettingsRepository): Boolean =
    repository.directWriteSingleThread

private fun readDirectWriteMultiThread(repository: SettingsRepository): Boolean =
    repository.directWriteMultiThread

// 当前下载引擎是否为 gopeed
private fun isGopeedEngine(repository: SettingsRepository): Boolean =
    repository.downloadEngine == "gopeed"

private fun readQuarkNoSaveDownload(repository: SettingsRepository): Boolean =
    repository.quarkNoSaveDownload

/**
 * Read on every call, so a change to the active mirror applies at once.
 */
private fun currentMirrorPrefix(): String =
    GitHubMirror.activePrefix()

// ==================== 托盘 ====================

// 最小化到托盘后提示下载仍在后台进行
private fun minimizeToTray(onMinimize: () -> Unit) {
    onMinimize()
    // The notification is sent only after onMinimize has returned.
    TrayManager.showNotification(
        "\u51c0\u6d41",
        "\u5df2\u6700\u5c0f\u5316\u5230\u7cfb\u7edf\u6258\u76d8\uff0c\u4e0b\u8f7d\u4ecd\u5728\u540e\u53f0\u7ee7\u7eed",
    )
}

// ==================== 添加账号 ====================

// 按平台打开对应的添加账号弹窗
private fun launchAddAccount(
    scope: CoroutineScope,
    quarkViewModel: QuarkAccountViewModel,
    ucViewModel: UCAccountViewModel,
    xunleiViewModel: XunleiAccountViewModel,
    baiduViewModel: BaiduAccountViewModel,
    c139ViewModel: C139AccountViewModel,
    pan123ViewModel: Pan123AccountViewModel,
    pan115ViewModel: Pan115AccountViewModel,
    guangYaViewModel: GuangYaAccountViewModel,
    iLanzouViewModel: ILanzouAccountViewModel,
    lanzouViewModel: LanzouAccountViewModel,
    multiAccountViewModel: MultiAccountViewModel,
    showQuarkAdd: MutableState<Boolean>,
    showUcAdd: MutableState<Boolean>,
    showXunleiAdd: MutableState<Boolean>,
    showBaiduAdd: MutableState<Boolean>,
    show139Add: MutableState<Boolean>,
    show123Add: MutableState<Boolean>,
    show115Add: MutableState<Boolean>,
    showGuangYaAdd: MutableState<Boolean>,
    showILanzouAdd: MutableState<Boolean>,
    showLanzouAdd: MutableState<Boolean>,
    platform: String,
) {
    // The flag is set inside the launched coroutine, so it changes when that coroutine runs, not
    // before this function returns.
    scope.launch {
        // There is no else branch. A platform string not listed here opens no dialog and reports
        // nothing.
        when (platform) {
            "quark" -> showQuarkAdd.value = true
            "uc" -> showUcAdd.value = true
            "xunlei" -> showXunleiAdd.value = true
            "baidu" -> showBaiduAdd.value = true
            "139" -> show139Add.value = true
            "123" -> show123Add.value = true
            "115" -> show115Add.value = true
            "guangya" -> showGuangYaAdd.value = true
            "ilanzou" -> showILanzouAdd.value = true
            "lanzou" -> showLanzouAdd.value = true
        }
    }
}

/**
 * Cancel tells the view model to drop the pending add before hiding the dialog. The dismiss
 * variants below only hide the dialog and leave the view model untouched.
 */
private fun cancelQuarkAdd(viewModel: QuarkAccountViewModel, showQuarkAdd: MutableState<Boolean>) {
    viewModel.cancelAddAccount()
    showQuarkAdd.value = false
}

private fun dismissQuarkAdd(showQuarkAdd: MutableState<Boolean>) {
    showQuarkAdd.value = false
}

private fun cancelUcAdd(viewModel: UCAccountViewModel, showUcAdd: MutableState<Boolean>) {
    viewModel.cancelAddAccount()
    showUcAdd.value = false
}

private fun dismissUcAdd(showUcAdd: MutableState<Boolean>) {
    showUcAdd.value = false
}

// 从迅雷备用登录返回迅雷添加弹窗
private fun backToXunleiAdd(showXunleiAltLogin: MutableState<Boolean>, showXunleiAdd: MutableState<Boolean>) {
    // The two flags are swapped together, so after this call only the add dialog is shown.
    showXunleiAltLogin.value = false
    showXunleiAdd.value = true
}

private fun dismissXunleiAltLogin(showXunleiAltLogin: MutableState<Boolean>) {
    showXunleiAltLogin.value = false
}

private fun cancelXunleiAdd(viewModel: XunleiAccountViewModel, showXunleiAdd: MutableState<Boolean>) {
    viewModel.cancelAddAccount()
    showXunleiAdd.value = false
}

private fun dismissXunleiAdd(showXunleiAdd: MutableState<Boolean>) {
    showXunleiAdd.value = false
}

// 记下两段文本后从迅雷添加弹窗切换到验证弹窗
private fun openXunleiVerification(
    firstText: MutableState<String>,
    secondText: MutableState<String>,
    showXunleiAdd: MutableState<Boolean>,
    showXunleiVerification: MutableState<Boolean>,
    first: String,
    second: String,
) {
    // Both texts are stored before the verification flag is raised, and the add dialog is hidden
    // in the same call.
    firstText.value = first
    secondText.value = second
    showXunleiAdd.value = false
    showXunleiVerification.value = true
}

/**
 * Hiding the add dialog and showing the backup login happen together, so they are never left open
 * at once.
 */
private fun openXunleiAltLogin(showXunleiAdd: MutableState<Boolean>, showXunleiAltLogin: MutableState<Boolean>) {
    showXunleiAdd.value = false
    showXunleiAltLogin.value = true
}

private fun cancelBaiduAdd(viewModel: BaiduAccountViewModel, showBaiduAdd: MutableState<Boolean>) {
    viewModel.cancelAddAccount()
    showBaiduAdd.value = false
}

private fun dismissBaiduAdd(showBaiduAdd: MutableState<Boolean>) {
    showBaiduAdd.value = false
}

private fun cancel139Add(viewModel: C139AccountViewModel, show139Add: MutableState<Boolean>) {
    viewModel.cancelAddAccount()
    show139Add.value = false
}

private fun dismiss139Add(show139Add: MutableState<Boolean>) {
    show139Add.value = false
}

private fun cancel115Add(viewModel: Pan115AccountViewModel, state: MutableState<Boolean>) {
    viewModel.cancelAddAccount()
    state.value = false
}

private fun dismiss115Dialog(state: MutableState<Boolean>) {
    state.value = false
}

// ==================== 视频账号 ====================

private fun setPrimaryVideoAccount(viewModel: VideoAccountViewModel, platform: VideoPlatform, id: String) {
    viewModel.setPrimary(platform, id)
}

private fun updateVideoAccountRemark(viewModel: VideoAccountViewModel, id: String, remark: String) {
    viewModel.updateRemark(id, remark)
}

private fun removeVideoAccount(viewModel: VideoAccountViewModel, id: String) {
    viewModel.remove(id)
}

// 关闭账号管理，清理该平台 Cookie 后打开登录页
private fun startVideoLogin(
    platform: VideoPlatform,
    managingPlatform: MutableState<VideoPlatform?>,
    showVideoLogin: MutableState<Boolean>,
    loginPlatform: MutableState<VideoPlatform?>,
) {
    // The manager is closed and the login flag is raised before the clear, so both dialogs switch
    // in this one call.
    managingPlatform.value = null
    showVideoLogin.value = true
    // The domain's cookies are cleared before loginPlatform is set, so anything keyed on
    // loginPlatform only sees it after the clear call has returned.
    CookieCleaner.clearCookiesForDomains(listOf(platform.cookieDomain))
    loginPlatform.value = platform
}

private fun removeAllVideoAccounts(viewModel: VideoAccountViewModel, platform: VideoPlatform) {
    viewModel.removeAll(platform)
}

private fun closeVideoAccountManager(managingPlatform: MutableState<VideoPlatform?>) {
    managingPlatform.value = null
}

// ==================== 动画 ====================

private fun enterSlideOffset(fullSize: Int): Int = fullSize / 20

private fun exitSlideOffset(fullSize: Int): Int = fullSize / 20
