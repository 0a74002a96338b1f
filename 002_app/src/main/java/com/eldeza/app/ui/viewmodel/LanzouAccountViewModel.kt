/*
 * Exposes the stored account as a StateFlow and hands cookie saving, login and logout to the
 * repository. Calling beginAddAccount first makes the next saveCookie or login pass true as the
 * add-new flag. The flag is cleared by cancelAddAccount or by a successful save or login. The
 * nested factory builds the view model from a repository.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras

import com.eldeza.app.data.db.LanzouAccountEntity
import com.eldeza.app.data.repository.LanzouAccountRepository

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LanzouAccountViewModel(
    private val repository: LanzouAccountRepository,
) : ViewModel() {

    /**
     * Keeps the upstream collection alive for 5000 ms after the last collector leaves, and reads
     * null until the repository emits.
     */
    val lanzouAccount: StateFlow<LanzouAccountEntity?> = repository.observeAccount()
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            null,
        )

    private var addNewAccount = false

    fun beginAddAccount() { addNewAccount = true }

    fun cancelAddAccount() { addNewAccount = false }

    /**
     * A failed save leaves the add-new flag set, so a retry still adds a new account.
     */
    suspend fun saveCookie(cookie: String): Boolean =
        repository.saveCookie(cookie, addNewAccount).also { if (it) addNewAccount = false }

    suspend fun login(account: String, password: String): Result<LanzouAccountEntity> =
        repository.login(account, password, addNewAccount).also {
            if (it.isSuccess) addNewAccount = false
        }

    fun logout() {
        // Runs in viewModelScope, so the caller does not wait, and the work is cancelled if the
        // view model is cleared.
        viewModelScope.launch { repository.logout() }
    }

    class Factory(
        private val repository: LanzouAccountRepository,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Throws IllegalArgumentException for any other class.
            require(modelClass == LanzouAccountViewModel::class)
            @Suppress("UNCHECKED_CAST")
            return LanzouAccountViewModel(repository) as T
        }
    }
}
