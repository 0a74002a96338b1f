/*
 * Carries a URL, free text and an intent string together as one value.
 */
package com.eldeza.app.orb

data class OrbInput(val url: String, val text: String, val intent: String)
