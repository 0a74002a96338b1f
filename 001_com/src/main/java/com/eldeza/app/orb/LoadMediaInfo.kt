/*
 * Fetches a file's media metadata from the core's local media service, using the item's content
 * kind and optional receipt.
 */
package com.eldeza.app.orb

import java.io.File
import org.json.JSONObject

internal suspend fun loadMediaInfo(core: OrbCore, file: File, item: OrbItem, receipt: JSONObject?): OrbMediaInfo = core.localMedia.metadata(file, item.contentKind, receipt)
