/*
 * Loads an item's extractor receipt JSON from app data, giving null when it is missing, oversized
 * or malformed.
 */
package com.eldeza.app.orb

import com.eldeza.app.AppContext
import java.io.File
import kotlin.io.readText
import org.json.JSONObject

internal fun readReceipt(item: OrbItem): JSONObject? = runCatching {
    // The 128 KiB length check skips reading oversized files, and runCatching turns any read or
    // parse exception into null.
    File(AppContext.dataDir, "extractor/receipts/${item.id}.json").takeIf { it.isFile && it.length() <= 131072L }?.readText()?.let { JSONObject(it) }
}.getOrNull()
