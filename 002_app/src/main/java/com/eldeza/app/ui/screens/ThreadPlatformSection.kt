/*
 * Groups ThreadPlatform items under one title, in the order of the list.
 */
package com.eldeza.app.ui.screens

internal data class ThreadPlatformSection(val title: String, val items: List<ThreadPlatform>)
