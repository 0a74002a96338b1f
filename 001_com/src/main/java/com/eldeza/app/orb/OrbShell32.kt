package com.eldeza.app.orb

import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary

/** Shell32 functions used to open a folder in Explorer with a saved file selected. */
internal interface OrbShell32 : StdCallLibrary {
    /**
     * Returns an HRESULT where negative means failure. The PIDL written to pidl is freed with
     * CoTaskMemFree.
     */
    fun SHParseDisplayName(
        name: WString, bind: Pointer?, pidl: PointerByReference,
        attributes: Int, result: Pointer?,
    ): Int

    /**
     * Returns a pointer into the given PIDL, not a new allocation.
     */
    fun ILFindLastID(pidl: Pointer): Pointer

    fun SHOpenFolderAndSelectItems(
        folder: Pointer, count: Int, children: Pointer?, flags: Int,
    ): Int
}
