package com.eldeza.app.orb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Keeps publishing the acknowledgement on the IO dispatcher until it goes through.
internal suspend fun acknowledgementRetry(client: OrbNativeBrowserClient, acknowledgement: JSONObject) {
    // Only a non-null result or coroutine cancellation ends this loop; retries are 40 ms apart.
    while (withContext(Dispatchers.IO) { acknowledgementPublish(client, acknowledgement) } == null) {
        delay(40)
    }
}
