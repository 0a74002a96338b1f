/*
 * Sends a blocking HEAD request for the item's URL on the shared API client; the caller must close
 * the Response.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.HttpClients
import okhttp3.Request
import okhttp3.Response

internal suspend fun headDirectFile(item: OrbItem): Response =
    HttpClients.apiClient().newCall(
        Request.Builder().url(item.url).head().build()
    ).execute()
