/*
 * Turns pasted text into a video parse result shown through observable Compose state, and tracks
 * which media entries the user has picked. resolve is the single entry point for UI-driven
 * parsing: it records the input and quality, sets Loading, and launches one job whose outcome
 * becomes Success or Error. retry and selectQuality replay the recorded input, while reset cancels
 * work and clears everything. The plugin methods call the repository directly, leave uiState
 * untouched and surface failures as exceptions.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras

import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.network.video.VideoLinkParser
import com.eldeza.app.data.network.video.VideoParseErrorKind
import com.eldeza.app.data.network.video.VideoParseException
import com.eldeza.app.data.network.video.VideoParseResult
import com.eldeza.app.data.network.video.userMessage
import com.eldeza.app.data.repository.VideoAccountRepository
import com.eldeza.app.data.repository.VideoParseRepository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.reflect.KClass

class VideoResolveViewModel(
    private val repository: VideoParseRepository
) : ViewModel() {

    var uiState by mutableStateOf<VideoResolveUiState>(VideoResolveUiState.Idle)
        private set

    var selected by mutableStateOf<Set<Int>>(emptySet())
        private set

    /**
     * Remembered so retry and selectQuality can reissue the same request; reset clears them back
     * to null.
     */
    private var lastInput: String? = null
    private var lastQn: Int? = null
    private var resolveJob: Job? = null

    fun resolve(text: String, qualityQn: Int? = null) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return
        lastInput = trimmed
        lastQn = qualityQn
        uiState = VideoResolveUiState.Loading
        // Selected indices point into the previous result's medias, so they are dropped before a
        // new result arrives.
        selected = emptySet()
        // Cancelling first stops a slower earlier parse from overwriting the state of this newer
        // request.
        resolveJob?.cancel()
        resolveJob = viewModelScope.launch {
            try {
                val result = repository.parse(trimmed, qualityQn)
                uiState = if (result != null) {
                    VideoResolveUiState.Success(result)
                } else {
                    VideoResolveUiState.Error("未识别到视频链接")
                }
            } catch (e: VideoParseException) {
                uiState = VideoResolveUiState.Error(e.userMessage())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                uiState = VideoResolveUiState.Error("解析失败：${e.message ?: "未知错误"}")
            }
        }
    }

    fun selectQuality(qn: Int) {
        val input = lastInput ?: return
        val current = (uiState as? VideoResolveUiState.Success)?.result
        // Reloads only when the quality actually changes: if selectedQn is 80 and qn is 80,
        // nothing happens.
        if (current != null && qn == current.selectedQn) return
        resolve(input, qn)
    }

    fun retry() {
        lastInput?.let { resolve(it, lastQn) }
    }

    fun reset() {
        resolveJob?.cancel()
        uiState = VideoResolveUiState.Idle
        selected = emptySet()
        lastInput = null
        lastQn = null
    }

    /**
     * Builds a standard video page URL from the BVID and throws NOT_FOUND when the parser does not
     * recognise it.
     */
    suspend fun parseForPlugin(bvid: String, qualityQn: Int?): VideoParseResult {
        val link = VideoLinkParser.parse("https://www.bilibili.com/video/$bvid")
        if (link == null) throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "无效的 BVID：$bvid")
        return repository.parse(link, qualityQn)
    }

    suspend fun parseForPluginUrl(url: String): VideoParseResult {
        val link = VideoLinkParser.parse(url)
        if (link == null) throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "未识别到视频链接：$url")
        return repository.parse(link, null)
    }

    fun toggleSelect(index: Int) {
        selected = if (index in selected) selected - index else selected + index
    }

    fun selectAll() {
        val result = (uiState as? VideoResolveUiState.Success)?.result ?: return
        // Picks every index of the current medias; does nothing unless the state is Success.
        selected = result.medias.indices.toSet()
    }

    fun clearSelection() {
        selected = emptySet()
    }

    @Suppress("UNCHECKED_CAST")
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Builds only this type; any other class fails require with IllegalArgumentException.
            require(modelClass == VideoResolveViewModel::class)
            val db = AppDatabase.get()
            return VideoResolveViewModel(
                VideoParseRepository(VideoAccountRepository(db.videoAccountDao()))
            ) as T
        }
    }
}
