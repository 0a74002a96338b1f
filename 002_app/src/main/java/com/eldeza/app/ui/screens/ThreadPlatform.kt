/*
 * Module-internal pairing of a platform string with its display label.
 */
package com.eldeza.app.ui.screens

internal data class ThreadPlatform(val platform: String, val label: String)
