/*
 * Runs the announcement view model's startup check when invoked; holds no state.
 */
package com.eldeza.app.ui

import com.eldeza.app.ui.viewmodel.AnnouncementViewModel

internal class MainScreenAnnouncementCheck {
    operator fun invoke(announcementViewModel: AnnouncementViewModel) {
        announcementViewModel.checkStartup()
    }
}
