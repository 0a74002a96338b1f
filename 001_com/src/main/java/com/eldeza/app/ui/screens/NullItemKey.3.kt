package com.eldeza.app.ui.screens

// Default per-item key and content type: none.
private object NullItemKey : (Any) -> Any? {
    /**
     * Returns null for every item whatever its value; the argument is never read.
     */
    override fun invoke(item: Any) = null
}
