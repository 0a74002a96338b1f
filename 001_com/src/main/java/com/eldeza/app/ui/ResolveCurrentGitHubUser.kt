/*
 * Fetches a GitHub login and, when non-blank, starts resolving that user's profile URL, then
 * switches to the Resolve tab.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.network.GitHubApi
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.viewmodel.ResolveViewModel

suspend fun resolveCurrentGitHubUser(
    githubApi: GitHubApi,
    resolveViewModel: ResolveViewModel,
    currentTab: MutableState<MainTab>
) {
    val login = githubApi.getUserLogin()
    // A null or blank login leaves the tab and view model untouched.
    if (login != null && login.isNotBlank()) {
        resolveViewModel.startResolve("https://github.com/$login", "")
        currentTab.value = MainTab.Resolve
    }
}
