/*
 * A per-file function that returns null for every file it is given.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

object C139MoveSheetNullKeyLambda : ((ShareFile) -> Any?) {
    override fun invoke(p1: ShareFile): Any? = null
}
