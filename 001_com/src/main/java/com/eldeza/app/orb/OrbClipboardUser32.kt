package com.eldeza.app.orb

import com.sun.jna.win32.StdCallLibrary

/**
 * Declares the Win32 clipboard change counter for loading through JNA.
 */
internal interface OrbClipboardUser32 : StdCallLibrary {
    fun GetClipboardSequenceNumber(): Int
}
