/*
 * Exposes the stored 115 account as a StateFlow and passes a new-account flag to the repository
 * when a cookie is saved. The add flow calls beginAddAccount first and then saveCookie. The flag
 * is cleared by cancelAddAccount or by a successful save.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.Pan115AccountEntity
import com.eldeza.app.data.repository.Pan115AccountRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * 115 登录登出
 */
class Pan115AccountViewModel(
    private val repository: Pan115AccountRepository,
) : ViewModel() {

    /**
     * Holds null until the repository's first emission, and stops observing 5 seconds after the
     * last collector leaves.
     */
    val pan115Account: StateFlow<Pan115AccountEntity?> = repository.observeAccount().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = null
    )

    /**
     * Read only by saveCookie, which passes it to the repository along with the cookie.
     */
    private var addNewAccount: Boolean = false

    fun beginAddAccount() {
        addNewAccount = true
    }

    /**
     * 取消"添加新账户"流程，之后保存的 Cookie 不再按新账户处理。
     */
    fun cancelAddAccount() {
        addNewAccount = false
    }

    suspend fun saveCookie(cookie: String): Boolean {
        val result = repository.saveCookie(cookie, addNewAccount)
        // A failed save leaves the flag set, so a retry is still handled as a new account.
        if (result) addNewAccount = false
        return result
    }

    fun logout() {
        viewModelScope.launch {
            repository.logout()
        }
    }

    /**
     * The require call throws for any other class, so the unchecked cast only returns a
     * Pan115AccountViewModel.
     */
    class Factory(private val repository: Pan115AccountRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            require(modelClass == Pan115AccountViewModel::class)
            return Pan115AccountViewModel(repository) as T
        }
    }
}
