/*
 * Runs one video parse at a time for Compose. resolve trims the input, sets Loading, clears the
 * selection, cancels any previous job and launches a coroutine that maps the repository's outcome
 * to Success or Error. The trimmed input is kept for retry until reset clears it. Selected media
 * indices live in a separate state, and selectAll fills it from the current Success.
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
import com.eldeza.app.data.network.video.VideoParseException
import com.eldeza.app.data.network.video.userMessage
import com.eldeza.app.data.repository.VideoAccountRepository
import com.eldeza.app.data.repository.VideoParseRepository

import kotlin.reflect.KClass

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 视频解析状态 ViewModel（不持久化）。
 *
 * 输入任意文本（含链接）→ 解析 → 输出状态。
 */
class VideoResolveViewModel(
    private val repository: VideoParseRepository,
) : ViewModel() {

    private var uiStateHolder by mutableStateOf<VideoResolveUiState>(VideoResolveUiState.Idle)
    val uiState: VideoResolveUiState get() = uiStateHolder
    private fun setUiState(value: VideoResolveUiState) { uiStateHolder = value }

    /** 记录最后一次解析的输入，供"重试"复用 */
    private var lastInput: String? = null

    /** 当前正在进行的解析任务 */
    private var resolveJob: Job? = null

    /** 批量勾选的媒体索引集合 */
    private var selectedHolder by mutableStateOf<Set<Int>>(emptySet())
    val selected: Set<Int> get() = selectedHolder
    private fun setSelected(value: Set<Int>) { selectedHolder = value }

    /**
     * 解析输入文本；去除首尾空白后为空则不处理。
     */
    fun resolve(text: String) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return
        lastInput = trimmed
        setUiState(VideoResolveUiState.Loading)
        setSelected(emptySet())
        // Cancelling before relaunching stops an older, slower parse from overwriting the state
        // for the newer input.
        resolveJob?.cancel()
        resolveJob = viewModelScope.launch {
            val state = (
                try {
                    val result = repository.parse(trimmed)
                    // A null result means the repository found nothing to parse, so it is shown as
                    // an error rather than as an empty Success.
                    if (result == null) {
                        VideoResolveUiState.Error("未识别到视频链接")
                    } else {
                        VideoResolveUiState.Success(result)
                    }
                } catch (e: VideoParseException) {
                    VideoResolveUiState.Error(e.userMessage())
                } catch (e: Exception) {
                    VideoResolveUiState.Error("解析失败：${e.message ?: "未知错误"}")
                }
            )
            // A parse cancelled by reset or by a newer resolve ends up here inactive, so its stale
            // state is dropped instead of written.
            if (isActive) setUiState(state)
        }
    }

    /** 重试最后一次解析 */
    fun retry() { lastInput?.let { resolve(it) } }

    fun reset() {
        resolveJob?.cancel()
        setUiState(VideoResolveUiState.Idle)
        setSelected(emptySet())
        lastInput = null
    }

    fun toggleSelect(index: Int) {
        val cur = selected
        // Flips one index. For example, {0, 2} with 2 gives {0}, and with 1 gives {0, 1, 2}.
        // Indices are not checked against the media list.
        setSelected(if (index in cur) cur - index else cur + index)
    }

    fun selectAll() {
        // Does nothing unless a result is shown; otherwise it selects every index from 0 up to the
        // media count.
        val s = uiState as? VideoResolveUiState.Success ?: return
        setSelected(s.result.medias.indices.toSet())
    }

    fun clearSelection() { setSelected(emptySet()) }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(
            modelClass: KClass<T>,
            extras: CreationExtras
        ): T {
            // The factory builds only this class; any other requested class fails the require with
            // IllegalArgumentException.
            require(modelClass == VideoResolveViewModel::class)
            val dao = AppDatabase.get().videoAccountDao()
            return VideoResolveViewModel(
                VideoParseRepository(VideoAccountRepository(dao))
            ) as T
        }
    }
}
