/*
 * Publishes an acknowledgement through the client inside recoverOrbIo, so callers get a nullable
 * result.
 */
package com.eldeza.app.orb

import org.json.JSONObject

/**
 * acknowledgementRetry calls this every 40 ms until it returns non-null.
 */
internal fun acknowledgementPublish(client: OrbNativeBrowserClient, acknowledgement: JSONObject): String? = recoverOrbIo {
    publishAcknowledgement(client, acknowledgement)
}

private fun publishAcknowledgement(client: OrbNativeBrowserClient, acknowledgement: JSONObject): String {
    return client.publish(acknowledgement)
}
