/*
 * Exposes the stored video accounts and the per-platform login state as StateFlows, and forwards
 * account edits to the repository. Each edit runs in viewModelScope and shows a snackbar once the
 * repository call returns. `save` suspends and hands the repository's `String?` result straight
 * back to the caller. The Factory builds the repository from the app database's DAO.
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
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class VideoAccountViewModel(private val repository: VideoAccountRepository) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the upstream flow collected for 5 seconds after the last
     * collector leaves, so a brief resubscription does not restart it. Until the first emission,
     * readers see an empty map.
     */
    val loginState: StateFlow<Map<VideoPlatform, VideoAccountEntity>> = repository.observeLoginState()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * Uses the same sharing policy, and starts as an empty list.
     */
    val accounts: StateFlow<List<VideoAccountEntity>> = repository.observeAccounts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    suspend fun save(platform: VideoPlatform, cookie: String, newAccount: Boolean): String? =
        repository.save(platform, cookie, newAccount)

    fun setPrimary(platform: VideoPlatform, id: String) {
        viewModelScope.launch {
            repository.setPrimary(platform, id)
            // If the repository call throws, the coroutine stops before this line, so no snackbar
            // appears.
            SnackbarController.show("已设为主账号")
        }
    }

    fun updateRemark(id: String, remark: String) {
        viewModelScope.launch {
            // Whitespace is trimmed before storing, so "  note " is saved as "note".
            repository.updateRemark(id, remark.trim())
            SnackbarController.show("备注已更新")
        }
    }

    fun remove(id: String) {
        viewModelScope.launch {
            repository.remove(id)
            SnackbarController.show("已退出该账号")
        }
    }

    fun removeAll(platform: VideoPlatform) {
        viewModelScope.launch {
            repository.removeAll(platform)
            SnackbarController.show("已退出${platform.displayName}全部账号")
        }
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Any other requested class fails with IllegalArgumentException.
            require(modelClass == VideoAccountViewModel::class)
            return VideoAccountViewModel(VideoAccountRepository(AppDatabase.get().videoAccountDao())) as T
        }
    }
}
