/*
 * Follows the same shape as the other account ViewModels, here for Quark: current account,
 * add-account flag, cookie save and logout. Each save passes the flag along, and the flag is
 * cleared only when the save succeeds.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.repository.QuarkAccountRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/** 「夸克网盘」账号 ViewModel，与 [UCAccountViewModel] 同形：当前账号、新增账号意图、保存 Cookie、退出。 */
class QuarkAccountViewModel(private val repository: QuarkAccountRepository) : ViewModel() {

    /**
     * Holds null before the first emission and when there is no account. The upstream flow stays
     * collected for 5 seconds after the last subscriber.
     */
    val quarkAccount: StateFlow<QuarkAccountEntity?> = repository.observeAccount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Set by beginAddAccount and consumed by the next successful save.
     */
    private var addNewAccount = false

    fun beginAddAccount() { addNewAccount = true }
    fun cancelAddAccount() { addNewAccount = false }

    /**
     * A false result keeps the intent, so saving again still adds a new account.
     */
    suspend fun saveQuarkAccount(cookie: String): Boolean =
        repository.saveQuarkAccount(cookie, addNewAccount).also { if (it) addNewAccount = false }

    fun logout() {
        viewModelScope.launch { repository.logout() }
    }

    class Factory(private val repository: QuarkAccountRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Asking for any other ViewModel class fails require with IllegalArgumentException.
            require(modelClass == QuarkAccountViewModel::class)
            return QuarkAccountViewModel(repository) as T
        }
    }
}
