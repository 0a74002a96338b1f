/*
 * Holds a clipboard text string together with a ParsedShare value.
 */
package com.eldeza.app.ui.clipboard

import com.eldeza.app.data.network.ParsedShare

data class ClipboardDetection(val text: String, val parsed: ParsedShare)
