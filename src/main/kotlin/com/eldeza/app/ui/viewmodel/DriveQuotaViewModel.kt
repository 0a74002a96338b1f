/*
 * Holds one quota flow per known platform and fills them from the supplied sources. loadAll
 * cancels any earlier refresh and starts one child per source in parallel. Each child catches its
 * own failure, so a failure only nulls that platform's value. A run counter ensures that only the
 * newest refresh clears the loading flag.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * 网盘页各网盘的容量。
 *
 * [sources] 以平台标识（与 [com.eldeza.app.data.repository.AccountDirectory] 相同：quark / uc / xunlei /
 * baidu / c139 / pan123 / pan115 / guangya / ilanzou）给出各网盘的容量查询：未登录返回 null，
 * 查询失败抛异常。没有给出查询的网盘容量一直为 null。蓝奏云与 GitHub 没有容量。
 */
class DriveQuotaViewModel(
    private val sources: Map<String, suspend () -> QuotaInfo?>,
) : ViewModel() {

    /**
     * Must be initialized before the quota properties below, since quotaOf reads it. Platforms
     * missing from sources keep null.
     */
    private val quotas = PLATFORMS.associateWith { MutableStateFlow<QuotaInfo?>(null) }

    val quarkQuota: StateFlow<QuotaInfo?> = quotaOf("quark")
    val ucQuota: StateFlow<QuotaInfo?> = quotaOf("uc")
    val xunleiQuota: StateFlow<QuotaInfo?> = quotaOf("xunlei")
    val baiduQuota: StateFlow<QuotaInfo?> = quotaOf("baidu")
    val c139Quota: StateFlow<QuotaInfo?> = quotaOf("c139")
    val pan123Quota: StateFlow<QuotaInfo?> = quotaOf("pan123")
    val pan115Quota: StateFlow<QuotaInfo?> = quotaOf("pan115")
    val guangyaQuota: StateFlow<QuotaInfo?> = quotaOf("guangya")
    val ilanzouQuota: StateFlow<QuotaInfo?> = quotaOf("ilanzou")

    private val _loading = MutableStateFlow(false)

    /** 正在刷新容量（刷新按钮据此禁用并转圈）。 */
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * getValue throws for a platform that is not in PLATFORMS.
     */
    private fun quotaOf(platform: String): StateFlow<QuotaInfo?> = quotas.getValue(platform).asStateFlow()

    /**
     * 并行刷新全部网盘的容量；刷新中再次调用（如账号已切换）时取消上一次，重新发起。未登录或失败的网盘容量置为 null，
     * 一个网盘失败不影响其他网盘。
     */
    fun loadAll() {
        refresh?.cancel()
        // Each call takes a new number, so a cancelled earlier run sees a different value in its
        // finally and leaves loading alone. Example: if calls 1 and 2 overlap, run 1 is cancelled,
        // and loading stays true until run 2 ends.
        val run = ++runs
        _loading.value = true
        refresh = viewModelScope.launch {
            try {
                // Waits for every child before the finally block runs.
                coroutineScope {
                    for ((platform, source) in sources) {
                        // Sources whose key is not in PLATFORMS are skipped.
                        val target = quotas[platform] ?: continue
                        // A null result from a source (not logged in) also overwrites the previous
                        // value.
                        launch { target.value = fetch(platform, source) }
                    }
                }
            } finally {
                if (run == runs) _loading.value = false
            }
        }
    }

    /**
     * Initialized during construction, so they are ready before loadAll can be called.
     */
    private var refresh: Job? = null
    private var runs = 0

    private suspend fun fetch(platform: String, source: suspend () -> QuotaInfo?): QuotaInfo? = try {
        source()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation by a newer loadAll is neither logged as a failure nor
        // written as null.
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "$platform 容量获取失败：${e.message}")
        null
    }

    class Factory(
        private val sources: Map<String, suspend () -> QuotaInfo?>,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            require(modelClass == DriveQuotaViewModel::class)
            return DriveQuotaViewModel(sources) as T
        }
    }

    private companion object {
        const val TAG = "YunX-DriveQuota"
        val PLATFORMS = listOf("quark", "uc", "xunlei", "baidu", "c139", "pan123", "pan115", "guangya", "ilanzou")
    }
}
