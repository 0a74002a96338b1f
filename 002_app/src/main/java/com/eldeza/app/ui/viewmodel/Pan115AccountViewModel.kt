/*
 * Exposes the single stored account as a StateFlow and saves a login cookie, either as a new
 * account or for the current one, depending on a one-shot flag. The account value is null until
 * the repository first emits. beginAddAccount sets the flag. A failed save leaves the flag set, so
 * a retry still adds an account, and only a successful save or cancelAddAccount clears it. logout
 * runs in viewModelScope without waiting for a result.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.Pan115AccountEntity
import com.eldeza.app.data.repository.Pan115AccountRepository
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class Pan115AccountViewModel(
    private val repository: Pan115AccountRepository
) : ViewModel() {

    val pan115Account: StateFlow<Pan115AccountEntity?> = repository
        .observeAccount()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = null
        )

    /** 调用 [beginAddAccount] 后为 true；保存成功后在 [saveCookie] 内清除。 */
    private var addNewAccount = false

    fun beginAddAccount() {
        addNewAccount = true
    }

    fun cancelAddAccount() {
        addNewAccount = false
    }

    suspend fun saveCookie(cookie: String): Boolean {
        // The flag is read when this call starts, so setting or clearing it during the save does
        // not affect this save.
        val ok = repository.saveCookie(cookie, addAccount = addNewAccount)
        if (ok) {
            addNewAccount = false
        }
        return ok
    }

    fun logout() {
        viewModelScope.launch {
            repository.logout()
        }
    }

    class Factory(
        private val repository: Pan115AccountRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Any other requested class fails with IllegalArgumentException.
            require(modelClass == Pan115AccountViewModel::class)
            return Pan115AccountViewModel(repository) as T
        }
    }
}
