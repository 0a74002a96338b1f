/*
 * Keeps one running copy of the app by holding an exclusive file lock in the data directory, and
 * lets a later launch bring the first copy's window forward. Call acquire first;
 * focusExistingWindow is meant for when it returns false, and finds the window only by its exact
 * title.
 */
package com.eldeza.app.util

import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinUser
import com.eldeza.app.AppContext
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock

/**
 * 单实例保证，并配合 [focusExistingWindow] 实现「已运行则把已有窗口还原」。
 *
 * [WINDOW_TITLE] 须与主窗口标题一致，否则按标题找不到已有窗口。
 */
object SingleInstance {
    private const val TAG = "YunX-SingleInstance"
    /**
     * Kept in fields so the file stays open and the lock stays held; nothing here ever releases
     * them.
     */
    private var lock: FileLock? = null
    private var holder: RandomAccessFile? = null
    private const val WINDOW_TITLE = "云析 YunX-Desktop"

    /**
     * 尝试独占单实例锁（文件 [AppContext.dataDir]/yunx-instance.lock）。
     * 返回 false 表示已有实例在运行；锁不可用时按多实例放行，返回 true。
     */
    fun acquire(): Boolean {
        val lockPath = File(AppContext.dataDir, "yunx-instance.lock")
        return try {
            lockPath.parentFile?.mkdirs()
            val raf = RandomAccessFile(lockPath, "rw")
            // tryLock returns null without blocking when another process holds the lock, so the
            // unused file is closed.
            val acquired = raf.channel.tryLock()
            if (acquired == null) {
                raf.close()
                false
            } else {
                holder = raf
                lock = acquired
                true
            }
        } catch (t: Throwable) {
            // Any failure, such as an unwritable directory, lets this launch continue as a
            // separate instance.
            Log.w(TAG, "单实例锁不可用，按多实例放行: ${t.message}")
            true
        }
    }

    /**
     * 已有进程占用锁时调用（仅 Windows）：按主窗标题查找窗口，必要时先显示，再还原并置前。
     *
     * 成功找到主窗后立刻返回，不再重试。
     */
    fun focusExistingWindow() {
        if (!System.getProperty("os.name", "").lowercase().contains("win")) return
        // 每 200ms 轮询一次，最多 6 次（约 1s），期间扫到主窗即返回
        val maxAttempts = 6
        for (attempt in 0 until maxAttempts) {
            // A failing lookup counts as no window found and goes on to the next attempt.
            val hwnd = runCatching { User32.INSTANCE.FindWindow(null, WINDOW_TITLE) }.getOrNull()
            if (hwnd != null) {
                // Errors while showing or focusing are swallowed, and success is still logged.
                runCatching {
                    if (!User32.INSTANCE.IsWindowVisible(hwnd)) {
                        User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_SHOW)
                    }
                    User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_RESTORE)
                    User32.INSTANCE.SetForegroundWindow(hwnd)
                }
                Log.i(TAG, "已有实例在运行，已还原其窗口")
                return
            }
            // 未找到主窗，休眠 200ms 后重试（除最后一轮）
            if (attempt < maxAttempts - 1) {
                Thread.sleep(200)
            }
        }
        Log.w(TAG, "已有实例在运行，但没找到主窗口（可能仍在启动）")
    }
}
