/*
 * Shows the video login screen for the platform given at construction, with the new-account flag
 * read from shared state. Closing and cancelling do the same thing: they set the shared
 * login-platform state to null.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.ui.login.VideoLoginScreen
import com.eldeza.app.ui.viewmodel.VideoAccountViewModel

private class MainScreenVideoLoginContent(
    private val pendingVideoLogin: VideoPlatform,
    private val videoAccountViewModel: VideoAccountViewModel,
    private val videoLoginNewAccountState: MutableState<Boolean>,
    private val videoLoginPlatformState: MutableState<VideoPlatform?>
) {
    @Composable
    operator fun invoke() {
        val platform = pendingVideoLogin
        // Both lambdas are remembered without keys, so the instances from the first composition
        // are reused on every recomposition.
        VideoLoginScreen(
            platform = platform,
            isNewAccount = videoLoginNewAccountState.value,
            viewModel = videoAccountViewModel,
            onClose = remember {
                { videoLoginPlatformState.value = null }
            },
            onCancel = remember {
                { videoLoginPlatformState.value = null }
            }
        )
    }
}
