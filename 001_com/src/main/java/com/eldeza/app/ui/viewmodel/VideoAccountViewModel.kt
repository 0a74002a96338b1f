/*
 * Mirrors the video-platform repository's current-login map and saved-account list as StateFlows,
 * starting from an empty map and an empty list. It also wraps the repository's write calls. save
 * suspends and hands the repository's nullable String straight back to the caller. setPrimary,
 * updateRemark, remove and removeAll each launch in viewModelScope and post a snackbar message
 * once the repository call returns. The Factory builds its own repository from the app database's
 * DAO.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.db.VideoAccountEntity
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.data.repository.VideoAccountRepository
import com.eldeza.app.ui.SnackbarController
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * 「视频平台账号」管理：透传 [VideoAccountRepository] 暴露的状态流，
 * 并提供保存(多账号)、设置主账号、更新备注、退出单个/全部的入口。除保存外的结果经
 * [SnackbarController] 回执给用户。
 */
class VideoAccountViewModel(
    private val repository: VideoAccountRepository,
) : ViewModel() {

    /** 各平台当前登录账号。 */
    val loginState: StateFlow<Map<VideoPlatform, VideoAccountEntity>> =
        repository.observeLoginState()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /** 所有已保存的视频平台账号。 */
    val accounts: StateFlow<List<VideoAccountEntity>> =
        repository.observeAccounts()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** 保存平台凭证（多账号）。 */
    suspend fun save(platform: VideoPlatform, cookie: String, newAccount: Boolean): String? =
        repository.save(platform, cookie, newAccount)

    /** 将指定账号设为主账号。 */
    fun setPrimary(platform: VideoPlatform, id: String) {
        // The message is posted only after setPrimary returns; if that call throws, no message is
        // shown.
        viewModelScope.launch {
            repository.setPrimary(platform, id)
            SnackbarController.show("已设为主账号")
        }
    }

    /** 修改账号备注（去除首尾空白）。 */
    fun updateRemark(id: String, remark: String) {
        viewModelScope.launch {
            // Trimming means "  vip " is stored as "vip", and an all-blank remark becomes an empty
            // string.
            repository.updateRemark(id, remark.trim())
            SnackbarController.show("备注已更新")
        }
    }

    /** 退出（删除）单个账号。 */
    fun remove(id: String) {
        viewModelScope.launch {
            repository.remove(id)
            SnackbarController.show("已退出该账号")
        }
    }

    /** 一键退出某平台全部账号。 */
    fun removeAll(platform: VideoPlatform) {
        viewModelScope.launch {
            repository.removeAll(platform)
            // The message uses the platform's displayName, so it names the platform whose accounts
            // were all removed.
            SnackbarController.show("已退出${platform.displayName}全部账号")
        }
    }

    /**
     * Unlike the UC factory, this one takes no arguments and gets the DAO through
     * AppDatabase.get() each time create runs.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Guards the unchecked cast below; any other requested class throws
            // IllegalArgumentException.
            require(modelClass == VideoAccountViewModel::class)
            return VideoAccountViewModel(
                VideoAccountRepository(AppDatabase.get().videoAccountDao())
            ) as T
        }
    }
}
