/*
 * Turns a per-item content-type function into one that takes an index into items.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

private fun MoveSheetItemContentType(contentType: (ShareFile) -> Any?, items: List<ShareFile>): ((Int) -> Any?) =
    { index -> contentType(items[index]) }
