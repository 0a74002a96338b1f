/*
 * Finds a process's top-level window through Win32 calls, turns it into a child of a host window,
 * moves or re-shows it, grabs its pixels as a BufferedImage and posts keystrokes to it. The user32
 * and gdi32 bindings load lazily on first use. If FfplayManager.isWindows is false or loading
 * throws, they stay null and every public method returns null, false or nothing. The two
 * window-finding methods produce the HWND that embed, moveWindow, revealWindow, captureWindow and
 * sendKey take. Each public method catches exceptions from native calls instead of throwing them.
 */
package com.eldeza.app.data.preview

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinDef.RECT
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.eldeza.app.util.Log
import java.awt.image.BufferedImage

/**
 * Win32 辅助：通过 JNA 调 user32 / gdi32，找到 ffplay 进程的窗口 → 嵌入/移动/调整大小 → 抓取渲染画面 → 向它转发按键。
 *
 * 原生库只在 Windows 上加载；其他平台上各方法直接返回 null / false / 不做任何事。
 */
@Suppress("TooManyFunctions")
internal object FfplayWindowFx {

    private const val TAG = "YunX-FfplayWin"

    // ---- 私有 user32 binding（仅 Windows 加载，Linux 不碰）----
    private val user32: User32Ex? by lazy {
        if (!FfplayManager.isWindows) {
            null
        } else {
            try {
                Native.load("user32", User32Ex::class.java)
            } catch (e: Throwable) {
                null
            }
        }
    }

    // ---- 私有 gdi32 binding：用于截图 ----
    private val gdi32: Gdi32Ex? by lazy {
        if (!FfplayManager.isWindows) {
            null
        } else {
            try {
                Native.load("gdi32", Gdi32Ex::class.java)
            } catch (e: Throwable) {
                null
            }
        }
    }

    /** GetWindowLongW / SetWindowLongW 的索引：窗口样式 / 扩展样式 */
    private const val GWL_STYLE = -16
    private const val GWL_EXSTYLE = -20
    /** 窗口样式位：嵌入时挂上 WS_CHILD + WS_VISIBLE */
    private const val WS_CHILD = 0x40000000.toInt()
    private const val WS_VISIBLE = 0x10000000
    private const val WS_POPUP = 0x80000000.toInt()
    /** ffplay 独立顶层窗口的标题栏 / 边框 / 最小化最大化按钮位：嵌入时先拆，再挂 WS_CHILD。*/
    private const val WS_CAPTION = 0x00C00000.toInt()
    private const val WS_THICKFRAME = 0x00040000
    private const val WS_MINIMIZEBOX = 0x00020000
    private const val WS_MAXIMIZEBOX = 0x00010000
    /** 系统菜单位 */
    private const val WS_SYSMENU = 0x00080000
    /** 任务栏特征：嵌入预览区后摘掉 */
    private const val WS_EX_APPWINDOW = 0x00040000
    /** 工具窗口特征：查找进程窗口时跳过带此位的窗口 */
    private const val WS_EX_TOOLWINDOW = 0x00000080
    /** 显示命令：隐藏 / 正常显示 / 显示 */
    private const val SW_HIDE = 0
    private const val SW_SHOWNORMAL = 1
    private const val SW_SHOW = 5
    /** revealWindow 把窗口挪到的可见坐标 */
    private const val REVEAL_X = 120
    private const val REVEAL_Y = 120
    private const val SWP_NOSIZE = 0x0001
    private const val SWP_NOMOVE = 0x0002
    private const val SWP_NOZORDER = 0x0004
    private const val SWP_NOACTIVATE = 0x0010
    private const val SWP_FRAMECHANGED = 0x0020

    /** 聚焦窗口消息（wParam=被取消聚焦的窗口，0=无） */
    private const val WM_SETFOCUS = 0x0007
    /** 虚拟键盘按下 / 抬起 */
    private const val WM_KEYDOWN = 0x0100
    private const val WM_KEYUP = 0x0101
    /** PrintWindow：要求画出窗口完整内容 */
    private const val PW_RENDERFULLCONTENT = 0x00000002
    /** BitBlt 的 ROP：直接拷贝源像素 */
    private const val SRCCOPY = 0x00CC0020
    /** 黑屏检测阈值：抓取像素里非黑像素占比 < 该值（1%）视为黑屏。 */
    private const val MIN_NON_BLACK = 0.01

    /** 去掉 style 的顶层窗口位：POPUP/CAPTION/SYSMENU/THICKFRAME/MIN/MAXBOX，
     *  用 `and inv` 显式清除后再 OR 上 WS_CHILD。
     */
    private const val CHILD_STYLE_MASK: Int =
        -WS_POPUP or WS_THICKFRAME or WS_CAPTION or
            WS_MINIMIZEBOX or WS_MAXIMIZEBOX or WS_SYSMENU

    /** 不透明 alpha 掩码：把 GDI 截图得到的 32-bit BGRX 像素的 X 字节置为 0xFF。 */
    private const val ALPHA_OPAQUE = 0xFF.shl(24)

    /**
     * Walks every top-level window and keeps the visible, non-tool window of this JVM's process
     * with the largest outer rectangle. On a tie the first one seen wins. It returns null when
     * nothing qualifies.
     */
    fun largestWindowOfCurrentProcess(): HWND? = user32?.let { api ->
        val pid = ProcessHandle.current().pid()
        var best: HWND? = null
        var bestArea = 0L
        runCatching {
            api.EnumWindows(WinUser.WNDENUMPROC { hwnd, _ ->
                if (belongsTo(hwnd, pid) && !isToolWindow(hwnd)) {
                    val r = RECT()
                    if (api.GetWindowRect(hwnd, r)) {
                        // For example, a 1280×720 window gives an area of 921,600. A window with
                        // zero or negative width never beats the starting bestArea of 0.
                        val area = (r.right - r.left).toLong() * (r.bottom - r.top)
                        if (area > bestArea) { bestArea = area; best = hwnd }
                    }
                }
                // Returning true tells EnumWindows to keep enumerating.
                true
            }, null)
        }
        best
    }

    /**
     * Returns the first visible, non-tool window owned by pid, in the order EnumWindows reports
     * windows, or null.
     */
    fun findWindowForProcess(pid: Long): HWND? = user32?.let { api ->
        var found: HWND? = null
        runCatching {
            api.EnumWindows(WinUser.WNDENUMPROC { hwnd, _ ->
                if (belongsTo(hwnd, pid) && !isToolWindow(hwnd)) {
                    found = hwnd
                    // Returning false stops the enumeration at the first match.
                    false
                } else {
                    true
                }
            }, null)
        }
        found
    }

    /**
     * The owner pid must match and the window must be visible. While embed has a window hidden
     * with SW_HIDE, neither finder will return it.
     */
    private fun belongsTo(hwnd: HWND, pid: Long): Boolean {
        val api = user32 ?: return false
        val ref = IntByReference()
        api.GetWindowThreadProcessId(hwnd, ref)
        if (ref.value.toLong() != pid) return false
        return api.IsWindowVisible(hwnd)
    }

    private fun isToolWindow(hwnd: HWND): Boolean {
        // With no binding, every window counts as a tool window, so the finders reject all of
        // them.
        val api = user32 ?: return true
        val ex = api.GetWindowLongW(hwnd, GWL_EXSTYLE)
        return (ex and WS_EX_TOOLWINDOW) != 0
    }

    /**
     * 把 ffplay 顶层窗口改成 app 的子窗口并嵌入指定坐标 / 大小。
     * 失败时记录日志并返回 false。
     */
    fun embed(
        child: HWND,
        parent: HWND,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
    ): Boolean {
        // The result only shows whether an exception was thrown. The BOOL results of the
        // individual calls are not inspected.
        val api = user32 ?: return false
        return runCatching {
            // 1. 先隐藏，避免 SetParent + MoveWindow 过程中闪烁
            api.ShowWindow(child, SW_HIDE)
            // 2. 设新 parent（子窗口化）
            api.SetParent(child, parent)
            // 3. 改样式：清掉顶层窗口位，OR 上 WS_CHILD + WS_VISIBLE
            val style = api.GetWindowLongW(child, GWL_STYLE)
            api.SetWindowLongW(child, GWL_STYLE, (style and CHILD_STYLE_MASK.inv()) or WS_CHILD or WS_VISIBLE)
            // 4. 把 WS_EX_APPWINDOW 摘掉——嵌入预览区后不该挂任务栏
            val ex = api.GetWindowLongW(child, GWL_EXSTYLE)
            api.SetWindowLongW(child, GWL_EXSTYLE, ex and WS_EX_APPWINDOW.inv())
            // 5. 移到 parent 坐标系内的目标区域
            api.MoveWindow(child, x, y, w.coerceAtLeast(1), h.coerceAtLeast(1), true)
            // 6. 让新样式立即生效
            api.SetWindowPos(
                child, null, 0, 0, 0, 0,
                SWP_NOSIZE or SWP_NOMOVE or SWP_NOZORDER or SWP_NOACTIVATE or SWP_FRAMECHANGED,
            )
            // 7. 重新显示
            api.ShowWindow(child, SW_SHOW)
            true
        }.getOrElse { e ->
            Log.w(TAG, "ffplay 窗口嵌入失败: ${e.message}")
            false
        }
    }

    /** 移动 / 调整子窗口大小到新区域。 */
    fun moveWindow(child: HWND, x: Int, y: Int, w: Int, h: Int) {
        val api = user32 ?: return
        // The coordinates are in the client area of the window passed to embed. Sizes are clamped
        // so that 0 or a negative value becomes 1. Failures are swallowed without logging.
        runCatching { api.MoveWindow(child, x, y, w.coerceAtLeast(1), h.coerceAtLeast(1), true) }
    }

    /**
     * 把窗口挪到可见坐标（REVEAL_X, REVEAL_Y），尺寸至少 320×240，并正常显示。
     */
    fun revealWindow(child: HWND) {
        val api = user32 ?: return
        runCatching {
            val r = RECT()
            // If GetWindowRect fails, the rect stays zero, so the window is shown at 320×240.
            api.GetWindowRect(child, r)
            val w = (r.right - r.left).coerceAtLeast(320)
            val h = (r.bottom - r.top).coerceAtLeast(240)
            api.MoveWindow(child, REVEAL_X, REVEAL_Y, w, h, true)
            api.ShowWindow(child, SW_SHOWNORMAL)
            // A null insert-after handle with no SWP_NOZORDER raises the window to the top of the
            // Z-order without activating it.
            api.SetWindowPos(
                child, null, 0, 0, 0, 0,
                SWP_NOSIZE or SWP_NOMOVE or SWP_NOACTIVATE,
            )
        }.onFailure { e -> Log.w(TAG, "ffplay 窗口搬回可见区失败: ${e.message}") }
    }

    /**
     * 抓一帧 ffplay 预览的画面。
     *
     * 画面全黑或抓取失败时返回 null。
     *
     * 抓取方式：先 `BitBlt` 拷贝窗口 DC，结果为黑屏时再用 `PrintWindow` 重抓；像素的 alpha 已置为不透明。
     */
    fun captureWindow(hwnd: HWND?): BufferedImage? {
        if (hwnd == null) return null
        val u = user32 ?: return null
        val g = gdi32 ?: return null
        return runCatching { capture(u, g, hwnd) }.getOrElse { e ->
            Log.w(TAG, "抓取 ffplay 画面失败: ${e.message}"); null
        }
    }

    /** 两级抓取路径的具体实现。返回 BufferedImage（非黑屏）或 null（黑屏 / 抓取失败）。 */
    private fun capture(u: User32Ex, g: Gdi32Ex, hwnd: HWND): BufferedImage? {
        val rect = RECT()
        // The client rect excludes borders and caption, so only the drawing area is copied.
        if (!u.GetClientRect(hwnd, rect)) return null
        val w = rect.right - rect.left
        val h = rect.bottom - rect.top
        if (w <= 0 || h <= 0) return null

        // The resources are acquired in the order window DC, memory DC, DIB. The nested finally
        // blocks release them in reverse order, including on the early null returns inside.
        val srcDc = u.GetDC(hwnd) ?: return null
        try {
            val memDc = g.CreateCompatibleDC(srcDc) ?: return null
            try {
                val info = buildBitmapInfo(w, h)
                val bitsRef = PointerByReference()
                // Usage 0 means the colors are RGB values. bitsRef receives a pointer to the DIB's
                // pixel memory, which GDI writes into and readPixels reads directly.
                val dib = g.CreateDIBSection(srcDc, info, 0, bitsRef, null, 0) ?: return null
                val bits = bitsRef.value ?: return null
                // The previous object is selected back in before DeleteObject, because GDI should
                // not delete a bitmap while it is still selected into a DC.
                val old = g.SelectObject(memDc, dib)
                try {
                    // 第一级：BitBlt 拷贝窗口 DC 的内容
                    g.BitBlt(memDc, 0, 0, w, h, srcDc, 0, 0, SRCCOPY)
                    var pixels = readPixels(bits, w * h)
                    if (nonBlackRatio(pixels) < MIN_NON_BLACK) {
                        // 第二级：清 0 后用 PrintWindow 重抓
                        bits.clear(w.toLong() * h * 4L)
                        u.PrintWindow(hwnd, memDc, PW_RENDERFULLCONTENT)
                        pixels = readPixels(bits, w * h)
                    }
                    // 两级都是黑屏则返回 null
                    if (nonBlackRatio(pixels) >= MIN_NON_BLACK) {
                        // TYPE_INT_RGB ignores the top byte, so the forced alpha does not affect
                        // the colors.
                        return BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply {
                            setRGB(0, 0, w, h, pixels, 0, w)
                        }
                    }
                    return null
                } finally {
                    g.SelectObject(memDc, old)
                    g.DeleteObject(dib)
                }
            } finally {
                g.DeleteDC(memDc)
            }
        } finally {
            u.ReleaseDC(hwnd, srcDc)
        }
    }

    /** 从 DIBSection.bits 读出前 count 个 BGRX 像素并把 alpha 置为不透明，使其可直接交给 BufferedImage。 */
    private fun readPixels(bits: Pointer, count: Int): IntArray {
        // The memory holds bytes B,G,R,X, so a little-endian int read gives 0xXXRRGGBB. For
        // example, bytes 10 20 30 00 read as 0x00302010, and after the OR they become 0xFF302010
        // with red 0x30.
        val px = bits.getIntArray(0, count)
        for (i in px.indices) px[i] = px[i] or ALPHA_OPAQUE
        return px
    }

    /** 像素数组里任一 RGB 通道大于 0x08 的像素占比——用于黑屏判断。 */
    private fun nonBlackRatio(px: IntArray): Double {
        // An empty array scores 0.0, so it is treated as black.
        if (px.isEmpty()) return 0.0
        var hit = 0
        for (p in px) {
            // 去掉 alpha 字节，只留 RGB
            val brightest = maxOf((p shr 16) and 0xFF, (p shr 8) and 0xFF, p and 0xFF)
            // This compares each channel on its own, so 0x090000 and pure blue 0x0000FF both
            // count as non-black.
            if (brightest > 0x08) hit++
        }
        // For example, a 1920×1080 frame has 2,073,600 pixels. At least 20,736 of them must count
        // as non-black to reach the 0.01 threshold.
        return hit.toDouble() / px.size
    }

    /** 构造 32 位 BITMAPINFOHEADER：biHeight 取负值表示自上而下的位图。 */
    private fun buildBitmapInfo(width: Int, height: Int): Memory {
        // 40 is the size of BITMAPINFOHEADER. The fields written are size, width, height, planes,
        // bit count, compression and image size, at byte offsets 0, 4, 8, 12, 14, 16 and 20.
        val info = Memory(40)
        info.setInt(0, 40)
        info.setInt(4, width)
        info.setInt(8, -height)
        info.setShort(12, 1)
        info.setShort(14, 32)
        info.setInt(16, 0) // BI_RGB
        // The image size is 4 bytes per pixel, for example 640×480 gives 1,228,800.
        info.setInt(20, width * height * 4)
        return info
    }

    /**
     * 向 ffplay 窗口发送按键消息。
     * 先投递 `WM_SETFOCUS`，再用 `PostMessageW` 投递 `WM_KEYDOWN` / `WM_KEYUP`，
     * lParam 带扫描码、扩展键位以及抬起时的前一状态 / 转换状态位。
     */
    fun sendKey(child: HWND, vk: Int, keyUp: Boolean) {
        val api = user32 ?: return
        runCatching {
            // This is posted on every call with wParam 0, so the window receives a focus message
            // before each key event. PostMessageW only queues messages, so this method returns
            // before ffplay handles them.
            api.PostMessageW(child, WM_SETFOCUS, 0L, 0L)
            val scan = api.MapVirtualKeyW(vk, 0)
            // The repeat count of 1 goes in the low bits and the scan code in bits 16–23. For
            // example, scan 0x48 gives 0x00480001. A key-up of the same key adds bits 30 and 31,
            // giving 0xC0480001.
            var lParam = (1L) or (scan.toLong() shl 16)
            if (isExtendedKey(vk)) lParam = lParam or 0x01000000L
            if (keyUp) lParam = lParam or 0x40000000L or 0x80000000L
            val msg = if (keyUp) WM_KEYUP else WM_KEYDOWN
            api.PostMessageW(child, msg, vk.toLong(), lParam)
        }
    }

    private fun isExtendedKey(vk: Int): Boolean = when (vk) {
        // Only these virtual-key codes get bit 24 set in lParam.
        0x26, 0x28, 0x25, 0x27, 0x2E, 0x24, 0x23, 0x21, 0x22, 0x2D, 0x5B, 0x5C, 0x5D -> true
        else -> false
    }

    /**
     * JNA binds each method to the user32 export of the same name, so a misspelled name fails only
     * when that method is called. The W suffix selects the wide-character variants.
     */
    private interface User32Ex : Library {
        fun EnumWindows(cb: WinUser.WNDENUMPROC, data: Pointer?): Boolean
        fun GetWindowThreadProcessId(hwnd: HWND, pid: IntByReference): Int
        fun IsWindowVisible(hwnd: HWND): Boolean
        fun SetParent(child: HWND, parent: HWND?): HWND?
        fun GetWindowLongW(hwnd: HWND, index: Int): Int
        fun SetWindowLongW(hwnd: HWND, index: Int, value: Int): Int
        fun MoveWindow(hwnd: HWND, x: Int, y: Int, w: Int, h: Int, repaint: Boolean): Boolean
        fun SetWindowPos(hwnd: HWND, after: HWND?, x: Int, y: Int, cx: Int, cy: Int, flags: Int): Boolean
        fun ShowWindow(hwnd: HWND, cmd: Int): Boolean
        fun PostMessageW(hwnd: HWND, msg: Int, wParam: Long, lParam: Long): Boolean
        fun MapVirtualKeyW(code: Int, mapType: Int): Int
        // 窗口 rect / DC / PrintWindow
        fun GetWindowRect(hwnd: HWND, rect: RECT): Boolean
        fun GetClientRect(hwnd: HWND, rect: RECT): Boolean
        fun GetDC(hwnd: HWND): Pointer?
        fun ReleaseDC(hwnd: HWND, hdc: Pointer?): Int
        fun PrintWindow(hwnd: HWND, hdc: Pointer?, flags: Int): Boolean
    }

    /**
     * GDI handles are passed as raw Pointers. A null result from CreateCompatibleDC or
     * CreateDIBSection makes capture return null.
     */
    private interface Gdi32Ex : Library {
        fun CreateCompatibleDC(hdc: Pointer?): Pointer?
        fun DeleteDC(hdc: Pointer?): Boolean
        fun CreateDIBSection(
            hdc: Pointer?, info: Pointer?, usage: Int,
            bits: PointerByReference?, section: Pointer?, offset: Int,
        ): Pointer?
        fun SelectObject(hdc: Pointer?, obj: Pointer?): Pointer?
        fun DeleteObject(obj: Pointer?): Boolean
        fun BitBlt(
            dst: Pointer?, x: Int, y: Int, w: Int, h: Int,
            src: Pointer?, srcX: Int, srcY: Int, rop: Int,
        ): Boolean
    }
}
