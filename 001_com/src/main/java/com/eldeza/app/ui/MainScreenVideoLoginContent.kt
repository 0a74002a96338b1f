/*
 * Shows VideoLoginScreen for a platform fixed at construction, using shared MutableState for the
 * new-account flag and for the platform selection.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.ui.login.VideoLoginScreen
import com.eldeza.app.ui.viewmodel.VideoAccountViewModel

/** VideoLogin 展示内容 */
class MainScreenVideoLoginContent(
    val pendingVideoLogin: VideoPlatform,
    val videoAccountViewModel: VideoAccountViewModel,
    val videoLoginNewAccount: MutableState<Boolean>,
    val videoLoginPlatform: MutableState<VideoPlatform?>,
) {
    @Composable
    operator fun invoke() {
        // The new-account flag is read in composition, so a change recomposes the screen. Close
        // and success both clear videoLoginPlatform in the same way, while pendingVideoLogin is
        // left as it is.
        VideoLoginScreen(
            platform = pendingVideoLogin,
            newAccount = videoLoginNewAccount.value,
            viewModel = videoAccountViewModel,
            onClose = {
                videoLoginPlatform.value = null
            },
            onSuccess = {
                videoLoginPlatform.value = null
            }
        )
    }
}
