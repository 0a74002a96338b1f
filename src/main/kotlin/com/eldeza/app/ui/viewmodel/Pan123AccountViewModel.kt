/*
 * Shows the current 123 account and, through the repository, saves a token taken from a browser
 * login or logs out. The add-account flag set by beginAddAccount is passed with each save and
 * cleared only after a successful one.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.repository.Pan123AccountRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/** 123 云盘账号：当前账号、添加账号的意图、保存浏览器里的登录 token 与退出。 */
class Pan123AccountViewModel(private val repository: Pan123AccountRepository) : ViewModel() {

    /**
     * Holds null before the first emission as well as when there is no account. The upstream flow
     * stays collected for 5 seconds after the last collector leaves.
     */
    val pan123Account: StateFlow<Pan123AccountEntity?> = repository.observeAccount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** 保存时是否按「新增账号」处理。 */
    private var addNewAccount = false

    fun beginAddAccount() { addNewAccount = true }
    fun cancelAddAccount() { addNewAccount = false }

    /** 成功时清除新增意图；token 无效时返回 false。 */
    suspend fun saveBrowserToken(token: String): Boolean {
        // A rejected token leaves the add-account intent in place, so a retry still adds a new
        // account.
        val ok = repository.saveBrowserToken(token, addNewAccount)
        if (ok) addNewAccount = false
        return ok
    }

    fun logout() {
        viewModelScope.launch { repository.logout() }
    }

    class Factory(private val repository: Pan123AccountRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Asking for any other ViewModel class fails require with IllegalArgumentException.
            require(modelClass == Pan123AccountViewModel::class)
            return Pan123AccountViewModel(repository) as T
        }
    }
}
