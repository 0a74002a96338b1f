/*
 * JNA stdcall bindings for COM initialization, uninitialization and freeing of COM task memory.
 */
package com.eldeza.app.orb

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

// COM 初始化与任务内存释放的 JNA 绑定。
internal interface OrbOle32 : StdCallLibrary {
    fun CoInitializeEx(reserved: Pointer?, flags: Int): Int
    fun CoUninitialize()
    fun CoTaskMemFree(memory: Pointer)
}
