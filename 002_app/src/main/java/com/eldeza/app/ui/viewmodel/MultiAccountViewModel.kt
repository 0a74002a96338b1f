/*
 * Keeps one account list per platform key for the UI and turns user actions into directory writes
 * launched in viewModelScope. accountsOf caches one StateFlow per key, so repeated calls share a
 * single upstream observation, which stays active 5 seconds after the last subscriber leaves.
 * Cookie clearing maps a platform key to its web login domains, and an unknown key yields an empty
 * list. prepareAddAccount suspends until clearing is done, while remove clears cookies in the
 * background and only once the platform has no accounts left.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.MultiAccountEntity
import com.eldeza.app.data.repository.AccountDirectory
import com.eldeza.app.util.CookieCleaner
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 多账号管理的 ViewModel。
 * 提供按平台观察账号/设主账号/改备注/添加前清 Cookie/移除账号。
 */
class MultiAccountViewModel(private val directory: AccountDirectory) : ViewModel() {

    /** 同一平台多次调用返回同一份 StateFlow。 */
    private val caches = mutableMapOf<String, StateFlow<List<MultiAccountEntity>>>()

    fun accountsOf(platform: String): StateFlow<List<MultiAccountEntity>> =
        caches.getOrPut(platform) {
            // Subscribers see an empty list until the directory first emits.
            directory.observe(platform)
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
        }

    fun setPrimary(platform: String, id: String) {
        viewModelScope.launch { directory.setPrimary(platform, id) }
    }

    fun rename(platform: String, id: String, remark: String) {
        // Trimming means a remark of only spaces is stored as an empty string.
        viewModelScope.launch { directory.setRemark(platform, id, remark.trim()) }
    }

    /**
     * 「添加账号」前调用：清除该平台的 **Web Cookie**，不删已保存账号。
     * 挂起直到清除完成后再返回。
     */
    suspend fun prepareAddAccount(platform: String) {
        CookieCleaner.clearCookiesAndWait(webDomains(platform))
    }

    fun remove(platform: String, id: String) {
        viewModelScope.launch {
            directory.remove(platform, id)
            // 该平台已无账号时清除其 Web Cookie
            if (directory.list(platform).isEmpty()) {
                CookieCleaner.clearCookiesForDomains(webDomains(platform))
            }
        }
    }

    /** 各平台 Web 登录所用的域，用于清除 **Cookie**。 */
    private fun webDomains(platform: String): List<String> = when (platform) {
        "pan115" -> listOf("115.com", "115cdn.com")
        "pan123" -> listOf("www.123pan.com", "123pan.com")
        "xunlei" -> listOf("pan.xunlei.com", "xunlei.com")
        "uc" -> listOf("drive.uc.cn", "uc.cn")
        "c139" -> listOf("yun.139.com", "139.com")
        "baidu" -> listOf("pan.baidu.com", "yun.baidu.com", "baidu.com")
        "quark" -> listOf("pan.quark.cn", "quark.cn")
        else -> emptyList()
    }

    class Factory(private val directory: AccountDirectory) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Any other requested class fails with IllegalArgumentException instead of a wrong
            // cast.
            require(modelClass == MultiAccountViewModel::class)
            return MultiAccountViewModel(directory) as T
        }
    }
}
