package com.eldeza.app.ui.screens

/** Default content-type supplier: yields null for every item. */
class LanzouItemsDefaultKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null type and any item's slot can be reused
     * for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
