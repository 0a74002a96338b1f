/*
 * Loads announcements through an injectable fetch function and exposes the list, a loading flag,
 * the last error and a one-shot startup announcement as StateFlows. Both refresh and checkStartup
 * go through load, which updates the first three flows. checkStartup then compares the first popup
 * announcement's id with the id stored in miscPrefs and publishes it only when they differ; the UI
 * clears it with consumeStartupAnnouncement.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldeza.app.AppContext
import com.eldeza.app.data.announcement.AnnouncementApi
import com.eldeza.app.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 公告列表与启动公告。[checkStartup] 在启动时取一次公告，最新一条需弹出的公告若还没弹过，
 * 放进 [startupAnnouncement]（主界面据此打开公告页），并记下它，之后的启动不再弹。
 */
class AnnouncementViewModel(
    private val fetch: suspend () -> List<AnnouncementApi.Announcement> = AnnouncementApi::fetchAll,
) : ViewModel() {
    private val _announcements = MutableStateFlow<List<AnnouncementApi.Announcement>>(emptyList())
    val announcements: StateFlow<List<AnnouncementApi.Announcement>> = _announcements.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** 最近一次加载失败的原因；成功后清空。 */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _startupAnnouncement = MutableStateFlow<AnnouncementApi.Announcement?>(null)
    val startupAnnouncement: StateFlow<AnnouncementApi.Announcement?> = _startupAnnouncement.asStateFlow()

    private var loadJob: Job? = null

    /** 重新加载公告；正在加载时不重复发起。 */
    fun refresh(): Job = loadJob?.takeIf { it.isActive } ?: viewModelScope.launch { load() }.also { loadJob = it }

    fun checkStartup(): Job = viewModelScope.launch {
        // A failed load stops here and leaves the stored id untouched, so the next start tries
        // again.
        if (!load()) return@launch
        // This takes the first popup entry in the order fetch returns; if there is none, nothing
        // is shown.
        val latest = _announcements.value.firstOrNull { it.popup } ?: return@launch
        if (AppContext.miscPrefs.get<String?>(SHOWN_KEY, null) == latest.id) return@launch
        // The id is stored before it is published, so it is not shown again even if the UI never
        // opens it.
        AppContext.miscPrefs.put(SHOWN_KEY, latest.id)
        _startupAnnouncement.value = latest
    }

    /** 启动公告已打开，不再提示。 */
    fun consumeStartupAnnouncement() {
        _startupAnnouncement.value = null
    }

    private suspend fun load(): Boolean {
        _loading.value = true
        return try {
            _announcements.value = fetch()
            _error.value = null
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "加载公告失败：$e")
            // Falls back to toString() when the exception has no message.
            _error.value = e.message ?: e.toString()
            false
        } finally {
            // Runs on success, failure and cancellation alike, so the flag never stays true.
            _loading.value = false
        }
    }

    private companion object {
        const val TAG = "YunX-Notice"
        const val SHOWN_KEY = "announcement_popup_shown"
    }
}
