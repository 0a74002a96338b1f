/*
 * Exposes the stored Baidu account as a StateFlow and forwards save and logout to
 * BaiduAccountRepository, passing along a flag, set by beginAddAccount, that tells the repository
 * whether the save adds a new account.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.repository.BaiduAccountRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/** 百度网盘登录登出（与 [Pan115AccountViewModel] 同一形式）。 */
class BaiduAccountViewModel(
    private val repository: BaiduAccountRepository,
) : ViewModel() {

    /**
     * Upstream collection continues for 5 s after the last collector leaves; null is also the
     * value before the first emission.
     */
    val baiduAccount: StateFlow<BaiduAccountEntity?> = repository.observeAccount().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = null
    )

    /** 从 [beginAddAccount] 起为 true，保存成功或 [cancelAddAccount] 后清除。 */
    private var addNewAccount: Boolean = false

    fun beginAddAccount() {
        addNewAccount = true
    }

    fun cancelAddAccount() {
        addNewAccount = false
    }

    /**
     * The flag is cleared only on success; after a false result it stays set, so a retry is still
     * treated as adding an account.
     */
    suspend fun saveBaiduAccount(cookie: String): Boolean {
        val result = repository.saveBaiduAccount(cookie, addNewAccount)
        if (result) addNewAccount = false
        return result
    }

    /**
     * Launched in viewModelScope, so the logout is cancelled if the view model is cleared first.
     */
    fun logout() {
        viewModelScope.launch {
            repository.logout()
        }
    }

    class Factory(private val repository: BaiduAccountRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Any other class makes require throw IllegalArgumentException, so this factory serves
            // only this view model.
            require(modelClass == BaiduAccountViewModel::class)
            return BaiduAccountViewModel(repository) as T
        }
    }
}
