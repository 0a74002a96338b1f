/*
 * Stores the link as a bookmark under category cat, with the current platform name and password
 * (blank when null), then confirms with a snackbar.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.db.BookmarkEntity
import com.eldeza.app.ui.SnackbarController

internal suspend fun ResolveViewModel.saveCurrentToBookmark(link: String, resolvedTitle: String, cat: String) {
    val entity = BookmarkEntity(
        link = link,
        title = resolvedTitle,
        platform = currentPlatform.name,
        pwd = currentPwd.orEmpty(),
        category = cat
    )

    bookmarkDao.insert(entity)
    SnackbarController.show("已收藏到「$cat」")
}
