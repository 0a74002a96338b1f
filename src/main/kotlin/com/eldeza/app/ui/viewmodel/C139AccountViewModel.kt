/*
 * Tracks the current 139 account and saves a cookie through the repository. Each save carries an
 * add-new-account flag that beginAddAccount sets and that a successful save or cancelAddAccount
 * clears. Logout runs in the view model's scope rather than the caller's coroutine.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.repository.C139AccountRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/** 139 云盘账号：当前账号、添加账号的意图、保存 Cookie 与退出。 */
class C139AccountViewModel(private val repository: C139AccountRepository) : ViewModel() {

    /**
     * Upstream collection stops five seconds after the last subscriber leaves, so brief gaps in
     * observers do not restart it. The value is null until the repository first emits.
     */
    val c139Account: StateFlow<C139AccountEntity?> = repository.observeAccount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** 保存时是否按「新增账号」处理。 */
    private var addNewAccount = false

    fun beginAddAccount() { addNewAccount = true }
    fun cancelAddAccount() { addNewAccount = false }

    /** 成功时清除新增意图；Cookie 里没有可用的 authorization 时返回 false。 */
    suspend fun saveC139Account(cookie: String): Boolean {
        val ok = repository.saveC139Account(cookie, addNewAccount)
        // On failure the flag stays set, so a retry with another cookie still adds a new account.
        if (ok) addNewAccount = false
        return ok
    }

    fun logout() {
        viewModelScope.launch { repository.logout() }
    }

    class Factory(private val repository: C139AccountRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            require(modelClass == C139AccountViewModel::class)
            return C139AccountViewModel(repository) as T
        }
    }
}
