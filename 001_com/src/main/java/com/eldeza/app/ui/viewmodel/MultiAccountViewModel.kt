/*
 * Serves the account lists of several cloud-drive platforms from one AccountDirectory, keyed by a
 * platform string. Reads go through a per-platform StateFlow cache, and writes are launched in
 * viewModelScope. Adding or removing an account also clears cookies for the domains that
 * domainsFor maps to that platform.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.MultiAccountEntity
import com.eldeza.app.data.repository.AccountDirectory
import com.eldeza.app.util.CookieCleaner
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * 多账户列表的 ViewModel：各云盘平台共用。
 * 一个 [MultiAccountViewModel] 实例持有各平台的账户列表 Flow，按 platform 参数区分查询。
 */
class MultiAccountViewModel(
    private val directory: AccountDirectory,
) : ViewModel() {

    /** 按平台标识缓存的账户列表 StateFlow。 */
    private val caches = mutableMapOf<String, StateFlow<List<MultiAccountEntity>>>()

    /** 暴露某个平台的账户列表 Flow；首次调用时挂上 stateIn 缓存，避免每次访问产生新订阅。 */
    fun accountsOf(platform: String): StateFlow<List<MultiAccountEntity>> {
        // Repeated calls for the same platform return the cached StateFlow, so all collectors
        // share one upstream subscription. The upstream stops 5 seconds after the last collector
        // leaves, and new readers see an empty list until the first emission.
        return caches.getOrPut(platform) {
            directory.observe(platform).stateIn(
                viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList()
            )
        }
    }

    fun setPrimary(platform: String, id: String) {
        viewModelScope.launch { directory.setPrimary(platform, id) }
    }

    fun rename(platform: String, id: String, remark: String) {
        viewModelScope.launch {
            // The remark is trimmed before it is stored, so "  main " is saved as "main".
            directory.setRemark(platform, id, remark.trim())
        }
    }

    /**
     * 添加新账号流程的副作用：拉新账号时清掉该平台的旧 Cookie，避免 WebView 直接复用上一个账号的会话。
     * 为 suspend 函数，调用方可等待清理完成后再进入登录页。
     */
    suspend fun prepareAddAccount(platform: String) {
        // A platform that domainsFor does not list yields an empty domain list here.
        CookieCleaner.clearCookiesAndWait(domainsFor(platform))
    }

    fun remove(platform: String, id: String) {
        viewModelScope.launch {
            directory.remove(platform, id)
            // 删除后若该平台已无账号，清掉 Cookie，避免下次进入页面误带旧会话。
            val still = directory.list(platform)
            if (still.isEmpty()) {
                CookieCleaner.clearCookiesForDomains(domainsFor(platform))
            }
        }
    }

    /** 各平台登录会话所在的 Cookie 域名。 */
    private fun domainsFor(platform: String): List<String> = when (platform) {
        "pan115" -> listOf("115.com", "115cdn.com")
        "pan123" -> listOf("www.123pan.com", "123pan.com")
        "xunlei" -> listOf("pan.xunlei.com", "xunlei.com")
        "uc" -> listOf("drive.uc.cn", "uc.cn")
        "c139" -> listOf("yun.139.com", "139.com")
        "baidu" -> listOf("pan.baidu.com", "yun.baidu.com", "baidu.com")
        "quark" -> listOf("pan.quark.cn", "quark.cn")
        else -> emptyList()
    }

    /**
     * The require call throws IllegalArgumentException for any other class, so the unchecked cast
     * below only runs for MultiAccountViewModel.
     */
    class Factory(private val directory: AccountDirectory) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            require(modelClass == MultiAccountViewModel::class)
            return MultiAccountViewModel(directory) as T
        }
    }
}
