/*
 * Returns a lambda that maps an index to key(items[index]).
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

private fun MoveSheetItemKey(key: (ShareFile) -> Any, items: List<ShareFile>): ((Int) -> Any) =
    { index -> key(items[index]) }
