/*
 * Holds one account entry's platform, label and URL as an immutable value.
 */
package com.eldeza.app.orb

internal data class OrbAccountTarget(val platform: String, val label: String, val url: String)
