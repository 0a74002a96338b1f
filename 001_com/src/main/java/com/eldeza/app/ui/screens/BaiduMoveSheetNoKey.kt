package com.eldeza.app.ui.screens

// Default content type for the move sheet list: every item yields null
object BaiduMoveSheetNoKey : (Any?) -> Nothing? {

    /**
     * The argument is ignored, so all rows share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
