/*
 * Exposes the repository's stored account as a StateFlow and passes cookie saves, logins and
 * logout through to the repository. A flag tells the repository whether the next save or login
 * adds a new account. beginAddAccount sets the flag; cancelAddAccount or a successful attempt
 * clears it. Factory builds the model from a given repository.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.LanzouAccountEntity
import com.eldeza.app.data.repository.LanzouAccountRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class LanzouAccountViewModel(
    private val repository: LanzouAccountRepository,
) : ViewModel() {

    /**
     * Emits null until the repository emits. The upstream stays collected for 5 seconds after the
     * last subscriber leaves, so short gaps don't restart it.
     */
    val lanzouAccount: StateFlow<LanzouAccountEntity?> = repository.observeAccount()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = null,
        )

    private var addNewAccount = false

    fun beginAddAccount() { addNewAccount = true }
    fun cancelAddAccount() { addNewAccount = false }

    /**
     * A failed attempt leaves the flag set, so a retry still adds an account.
     */
    suspend fun saveCookie(cookie: String): Boolean =
        repository.saveCookie(cookie, addNewAccount).also { if (it) addNewAccount = false }

    suspend fun login(account: String, password: String): Result<LanzouAccountEntity> =
        repository.login(account, password, addNewAccount).also { if (it.isSuccess) addNewAccount = false }

    fun logout() {
        viewModelScope.launch { repository.logout() }
    }

    class Factory(private val repository: LanzouAccountRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Any other class makes require throw IllegalArgumentException.
            require(modelClass == LanzouAccountViewModel::class)
            return LanzouAccountViewModel(repository) as T
        }
    }
}
