/*
 * Fetches the GitHub user login and, if it is non-blank, starts resolving that user's profile URL
 * and switches to the Resolve tab.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.network.GitHubApi
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.viewmodel.ResolveViewModel

internal suspend fun resolveCurrentGithubUser(
    githubApi: GitHubApi,
    resolveViewModel: ResolveViewModel,
    currentTab: MutableState<MainTab>,
) {
    val login = githubApi.getUserLogin()
    // A null, empty or whitespace-only login does nothing: there is no resolve and no tab change.
    if (!login.isNullOrBlank()) {
        // Auto-resolve the current user's GitHub profile
        val profileUrl = "https://github.com/$login"
        resolveViewModel.startResolve(profileUrl, "")
        currentTab.value = MainTab.Resolve
    }
}
