package com.eldeza.app.ui.screens

/**
 * Stateless singleton, so one shared instance serves every caller; the argument is ignored.
 */
internal object ItemsDefaultKey : ((Any) -> Any?) {
    /**
     * Default per-item lambda: yields null for every item.
     */
    override fun invoke(index: Any): Any? = null
}
