/*
 * Shows the current iLanzou account to the UI and runs account-and-password login and logout
 * through the repository. A private flag records whether the next login should be stored as an
 * additional account. beginAddAccount and cancelAddAccount set that flag, and a successful login
 * clears it.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.ILanzouAccountEntity
import com.eldeza.app.data.repository.ILanzouAccountRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/** 蓝奏云优享版账号：当前账号、账号密码登录（新增账号意图同其他网盘）、退出。 */
class ILanzouAccountViewModel(
    private val repository: ILanzouAccountRepository,
) : ViewModel() {

    /**
     * Holds null both before the repository's first emission and when there is no account. The
     * upstream flow stays collected for five seconds after the last subscriber leaves.
     */
    val ilanzouAccount: StateFlow<ILanzouAccountEntity?> = repository.observeAccount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** 登录时是否另存为新账号；登录成功后清除。 */
    private var addNewAccount = false

    fun beginAddAccount() { addNewAccount = true }
    fun cancelAddAccount() { addNewAccount = false }

    /**
     * The flag is cleared only when login succeeds, so a failed attempt can be retried with the
     * same add-account intent.
     */
    suspend fun login(account: String, password: String): Result<ILanzouAccountEntity> =
        repository.login(account, password, addNewAccount).also { if (it.isSuccess) addNewAccount = false }

    fun logout() {
        viewModelScope.launch { repository.logout() }
    }

    class Factory(private val repository: ILanzouAccountRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Asking for any other ViewModel class fails require with IllegalArgumentException.
            require(modelClass == ILanzouAccountViewModel::class)
            return ILanzouAccountViewModel(repository) as T
        }
    }
}
