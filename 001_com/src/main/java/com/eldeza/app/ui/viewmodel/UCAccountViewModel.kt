/*
 * Exposes the repository's current UC account as a StateFlow and sends cookie saves through the
 * repository. An "add new account" flag in this instance is set by beginAddAccount, cleared by
 * cancelAddAccount or a successful save, and passed along with every save. For a save to count as
 * a new account, beginAddAccount must run before saveUCAccount. Factory builds the ViewModel
 * around a repository it is given.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.repository.UCAccountRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * 「UC 网盘」账号 ViewModel：
 *   - [ucAccount] 透传 [repository] 暴露的当前账号。
 *   - [beginAddAccount]/[cancelAddAccount] 控制「新增账号」意图（传给保存）。
 *   - [saveUCAccount] 交给 [repository] 保存 Cookie，成功后清除新增意图；[logout] 退出登录。
 */
class UCAccountViewModel(
    private val repository: UCAccountRepository,
) : ViewModel() {

    /**
     * Holds null until the repository flow first emits. Upstream collection stops 5000 ms after
     * the last subscriber leaves, so a short gap such as a configuration change keeps it running.
     */
    val ucAccount: StateFlow<UCAccountEntity?> = repository.observeAccount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** 保存时是否按「新增账号」语义处理。 */
    private var addNewAccount = false

    fun beginAddAccount() { addNewAccount = true }
    fun cancelAddAccount() { addNewAccount = false }

    suspend fun saveUCAccount(cookie: String): Boolean {
        val ok = repository.saveUCAccount(cookie, addNewAccount)
        // The flag is cleared only when the save succeeds, so a failed save keeps the add intent
        // for a retry.
        if (ok) addNewAccount = false
        return ok
    }

    /** 退出 UC 网盘账号。 */
    fun logout() {
        // Runs in viewModelScope, so it is cancelled if the ViewModel is cleared first, and the
        // caller gets no result.
        viewModelScope.launch { repository.logoutUC() }
    }

    class Factory(
        private val repository: UCAccountRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Any other class throws IllegalArgumentException here, which keeps the unchecked cast
            // below sound.
            require(modelClass == UCAccountViewModel::class)
            return UCAccountViewModel(repository) as T
        }
    }
}
