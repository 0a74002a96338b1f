/*
 * Per-file key function that returns null for every file given.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

private object BatchMoveNullKey : ((ShareFile) -> Any?) {
    override fun invoke(item: ShareFile): Nothing? = null
}
