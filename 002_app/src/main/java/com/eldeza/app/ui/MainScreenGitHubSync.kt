package com.eldeza.app.ui

import com.eldeza.app.data.network.GitHubMirror

/**
 * Holds no state, so each call invokes ensureFresh again.
 */
internal class MainScreenGitHubSync {
    operator fun invoke() {
        // Make sure the GitHub mirror information is fresh.
        GitHubMirror.ensureFresh()
    }
}
