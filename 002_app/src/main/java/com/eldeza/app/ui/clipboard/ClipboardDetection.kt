/*
 * Pairs a text string with its ParsedShare in one value whose properties are read-only.
 */
package com.eldeza.app.ui.clipboard

import com.eldeza.app.data.network.ParsedShare

data class ClipboardDetection(val text: String, val parsed: ParsedShare)
