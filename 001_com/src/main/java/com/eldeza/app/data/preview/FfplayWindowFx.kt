/*
 * Wraps user32 and gdi32 through JNA so the app can find a process's visible top-level window,
 * turn it into a borderless child of a host panel, move it or bring it back on screen, capture its
 * pixels, and post key messages to it. Both native libraries load lazily on first use and stay
 * null off Windows or when loading fails, so each public method then returns null, false or
 * nothing. A typical sequence is findWindowForProcess, then embed, then moveWindow whenever the
 * panel changes, with captureWindow and sendKey used on the same handle. Native calls in the
 * public methods run inside runCatching, so exceptions do not reach callers.
 */
package com.eldeza.app.data.preview

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.eldeza.app.util.Log
import java.awt.image.BufferedImage

/** ffplay 原生窗口操作：查找、嵌入面板、移动、抓取画面与投递按键（Windows / JNA）。 */
object FfplayWindowFx {

    private const val TAG = "YunX-FfplayWin"

    // 懒加载并缓存；isWindows() 为假时不加载，加载失败返回 null。
    private val user32: User32Ex? by lazy {
        // The lazy block runs once, so a failed load is cached as null and is not retried on later
        // calls.
        runCatching {
            if (!FfplayManager.isWindows()) null else Native.load("user32", User32Ex::class.java)
        }.getOrNull()
    }
    private val gdi32: Gdi32Ex? by lazy {
        runCatching {
            if (!FfplayManager.isWindows()) null else Native.load("gdi32", Gdi32Ex::class.java)
        }.getOrNull()
    }

    /**
     * These are negative indices passed to GetWindowLongW and SetWindowLongW to select the style
     * and extended-style words.
     */
    private const val GWL_STYLE: Int = -16
    private const val GWL_EXSTYLE: Int = -20
    private const val WS_CHILD: Int = 0x40000000
    private const val WS_VISIBLE: Int = 0x10000000
    /**
     * This flag is above Int.MAX_VALUE, so the Long literal is narrowed to its Int bit pattern,
     * which is negative.
     */
    private const val WS_POPUP: Int = 0x80000000.toInt()
    private const val WS_CAPTION: Int = 0x00C00000
    private const val WS_THICKFRAME: Int = 0x00040000
    private const val WS_MINIMIZEBOX: Int = 0x00020000
    private const val WS_MAXIMIZEBOX: Int = 0x00010000
    private const val WS_SYSMENU: Int = 0x00080000
    private const val WS_EX_APPWINDOW: Int = 0x00040000
    private const val WS_EX_TOOLWINDOW: Int = 0x00000080
    private const val SW_HIDE: Int = 0
    private const val SW_SHOWNORMAL: Int = 1
    private const val SW_SHOW: Int = 5
    private const val REVEAL_X: Int = 120
    private const val REVEAL_Y: Int = 120
    private const val SWP_NOSIZE: Int = 0x0001
    private const val SWP_NOMOVE: Int = 0x0002
    private const val SWP_NOZORDER: Int = 0x0004
    private const val SWP_NOACTIVATE: Int = 0x0010
    private const val SWP_FRAMECHANGED: Int = 0x0020
    private const val WM_SETFOCUS: Int = 0x0007
    private const val WM_KEYDOWN: Int = 0x0100
    private const val WM_KEYUP: Int = 0x0101

    // PrintWindow 标志：连同合成内容一起绘制。
    private const val PW_RENDERFULLCONTENT: Int = 0x2
    /**
     * SRCCOPY is the raster operation that makes BitBlt copy source pixels unchanged.
     */
    private const val SRCCOPY: Int = 0x00CC0020
    // 非黑像素占比阈值（低于即视为全黑）
    private const val MIN_NON_BLACK: Double = 0.01

    /**
     * embed clears every bit in this mask, which removes popup, caption, sizing-border and
     * system-menu decorations.
     */
    private val CHILD_STYLE_MASK: Int = WS_POPUP or WS_CAPTION or WS_THICKFRAME or
        WS_MINIMIZEBOX or WS_MAXIMIZEBOX or WS_SYSMENU

    @JvmName("loadedUser32") private fun getUser32(): User32Ex? = user32
    @JvmName("loadedGdi32") private fun getGdi32(): Gdi32Ex? = gdi32

    /** 本进程内面积最大的可见非工具顶层窗口；找不到或 user32 不可用时返回 null。 */
    fun largestWindowOfCurrentProcess(): WinDef.HWND? {
        val u = getUser32() ?: return null
        val selfPid = ProcessHandle.current().pid()
        var best: WinDef.HWND? = null
        var bestArea = 0L
        runCatching {
            // The callback returns true for every window, so all top-level windows are visited. A
            // strict greater-than keeps the first of equal-sized windows, and a zero-area window
            // is never picked because bestArea starts at 0.
            u.EnumWindows({ hwnd, _ ->
                if (isVisibleWindowOfProcess(u, hwnd, selfPid)) {
                    // 跳过 WS_EX_TOOLWINDOW 窗口
                    if (!isToolWindow(u, hwnd)) {
                        val rc = WinDef.RECT()
                        if (u.GetWindowRect(hwnd, rc)) {
                            // The width is widened to Long before multiplying, so the area cannot
                            // overflow Int. For example, 1920×1080 gives 2073600.
                            val area = (rc.right - rc.left).toLong() * (rc.bottom - rc.top)
                            if (area > bestArea) {
                                bestArea = area
                                best = hwnd
                            }
                        }
                    }
                }
                true
            }, null)
        }
        return best
    }

    /**
     * 查找指定进程的窗口句柄：枚举顶层窗口，返回首个属于该 PID、可见且非工具窗的窗口。
     */
    fun findWindowForProcess(pid: Long): WinDef.HWND? {
        val u = getUser32() ?: return null
        var found: WinDef.HWND? = null
        runCatching {
            // Returning false stops the enumeration, so the result is the first matching window in
            // EnumWindows order rather than the largest.
            u.EnumWindows({ hwnd, _ ->
                if (isVisibleWindowOfProcess(u, hwnd, pid) && !isToolWindow(u, hwnd)) {
                    found = hwnd
                    false
                } else {
                    true
                }
            }, null)
        }
        return found
    }

    private fun isVisibleWindowOfProcess(u: User32Ex, hwnd: WinDef.HWND, pid: Long): Boolean {
        val pidRef = IntByReference()
        u.GetWindowThreadProcessId(hwnd, pidRef)
        // A window owned by a different process is rejected before its visibility is checked.
        if (pidRef.value.toLong() != pid) return false
        return u.IsWindowVisible(hwnd)
    }

    /** 窗口是否带 WS_EX_TOOLWINDOW 扩展样式。 */
    private fun isToolWindow(u: User32Ex, hwnd: WinDef.HWND): Boolean {
        val ex = u.GetWindowLongW(hwnd, GWL_EXSTYLE)
        return ex and WS_EX_TOOLWINDOW != 0
    }

    /**
     * 把 ffplay 的窗口作为指定面板的子窗口内嵌显示。
     *
     * 流程：隐藏 → SetParent → 改子窗样式（无边框）→ MoveWindow 定位 →
     * SetWindowPos（SWP_FRAMECHANGED 让样式立即生效）→ ShowWindow SW_SHOW。
     * 仅限 Windows。
     */
    fun embed(
        child: WinDef.HWND,
        parent: WinDef.HWND,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
    ): Boolean {
        val u = getUser32() ?: return false
        return runCatching {
            // 1. 先隐藏
            u.ShowWindow(child, SW_HIDE)
            // 2. 把 parent 设为被嵌入窗口的父窗口
            u.SetParent(child, parent)
            // 3. 改子窗样式：去掉边框类样式，设为可见子窗口；扩展样式去掉 WS_EX_APPWINDOW
            val style = u.GetWindowLongW(child, GWL_STYLE)
            // For example, a style of WS_CAPTION|WS_SYSMENU|WS_VISIBLE loses both caption and
            // system-menu bits, gains WS_CHILD, and keeps WS_VISIBLE. Bits outside the mask pass
            // through unchanged.
            u.SetWindowLongW(child, GWL_STYLE, (style and CHILD_STYLE_MASK.inv()) or WS_CHILD or WS_VISIBLE)
            val ex = u.GetWindowLongW(child, GWL_EXSTYLE)
            // Only WS_EX_APPWINDOW is cleared. All other extended-style bits are written back as
            // read.
            u.SetWindowLongW(child, GWL_EXSTYLE, ex and WS_EX_APPWINDOW.inv())
            // 4. 定位到面板区域
            u.MoveWindow(child, x, y, w.coerceAtLeast(1), h.coerceAtLeast(1), true)
            // 5. 刷新边框使新样式生效，不改 z 序、不激活
            u.SetWindowPos(child, null, 0, 0, 0, 0,
                SWP_NOZORDER or SWP_NOSIZE or SWP_NOMOVE or SWP_FRAMECHANGED or SWP_NOACTIVATE)
            // 6. 显示
            u.ShowWindow(child, SW_SHOW)
            // Return values of the individual calls are not checked, so true means no exception
            // was thrown, not that each native call succeeded.
            true
        }.getOrElse {
            Log.w(TAG, "ffplay 窗口嵌入失败: ${it.message}")
            false
        }
    }

    /** 调整嵌入子窗的位置与尺寸（宽高至少为 1）。 */
    fun moveWindow(child: WinDef.HWND, x: Int, y: Int, w: Int, h: Int) {
        val u = getUser32() ?: return
        // Any failure is dropped without logging, and the call has no result.
        runCatching { u.MoveWindow(child, x, y, w.coerceAtLeast(1), h.coerceAtLeast(1), true) }
    }

    /**
     * 把 ffplay 原生窗口搬回屏幕可见区域。
     *
     * 窗口移到 `(`[REVEAL_X],[REVEAL_Y]`)`，尺寸至少 320×240，以正常状态显示；
     * SetWindowPos 置于 z 序顶部，SWP_NOACTIVATE 避免抢走当前窗口的焦点。
     */
    fun revealWindow(child: WinDef.HWND) {
        val u = getUser32() ?: return
        runCatching {
            val rc = WinDef.RECT()
            // If GetWindowRect fails, the RECT keeps its zero fields and the size falls back to
            // 320×240. A 200×100 window becomes 320×240, while an 800×600 window keeps its size.
            u.GetWindowRect(child, rc)
            val w = (rc.right - rc.left).coerceAtLeast(320)
            val h = (rc.bottom - rc.top).coerceAtLeast(240)
            u.MoveWindow(child, REVEAL_X, REVEAL_Y, w, h, true)
            u.ShowWindow(child, SW_SHOWNORMAL)
            // A null insert-after handle is HWND_TOP, and SWP_NOZORDER is absent here, so the
            // window is raised without being activated.
            u.SetWindowPos(child, null, 0, 0, 0, 0,
                SWP_NOSIZE or SWP_NOMOVE or SWP_NOACTIVATE)
        }.onFailure { Log.w(TAG, "ffplay 窗口搬回可见区失败: ${it.message}") }
    }

    /**
     * 抓取 ffplay 窗口画面为 BufferedImage。仅限 Windows；任一环节无结果（未抓到帧 /
     * 全黑）或出错时返回 null。
     *
     *   取窗口客户区 → 创建与客户区同尺寸 32 位 DIB → BitBlt 读取窗口 DC，
     *   近乎全黑时改用 PrintWindow（PW_RENDERFULLCONTENT）→ 从 DIB 直读像素
     */
    fun captureWindow(hwnd: WinDef.HWND?): BufferedImage? {
        if (hwnd == null) return null
        val u = getUser32() ?: return null
        val g = getGdi32() ?: return null
        return runCatching { copyWindowImage(u, g, hwnd) }
            .getOrElse {
                Log.w(TAG, "抓取 ffplay 画面失败: ${it.message}")
                null
            }
    }

    /** 抓取窗口画面，任一环节无结果返回 null。 */
    private fun copyWindowImage(
        u: User32Ex,
        g: Gdi32Ex,
        hwnd: WinDef.HWND,
    ): BufferedImage? {
        // The client rectangle excludes the frame. A zero or negative size, such as a minimized
        // window, yields null before any GDI object is created.
        val client = WinDef.RECT()
        if (!u.GetClientRect(hwnd, client)) return null
        val width = client.right - client.left
        val height = client.bottom - client.top
        if (width <= 0 || height <= 0) return null

        // The nested try/finally blocks release the window DC, memory DC and DIB in reverse order
        // of acquisition, so an early return inside still releases whatever was already acquired.
        val hdcWin = u.GetDC(hwnd) ?: return null
        try {
            val hdcMem = g.CreateCompatibleDC(hdcWin) ?: return null
            try {
                val bmi = createBitmapInfo(width, height)
                val bitsRef = PointerByReference()
                // Usage 0 is DIB_RGB_COLORS. bitsRef receives the DIB's own pixel memory, which
                // stays valid only until DeleteObject runs in the inner finally.
                val dib = g.CreateDIBSection(hdcWin, bmi, 0, bitsRef, null, 0) ?: return null
                val bits = bitsRef.value ?: return null
                // Selecting the DIB into the memory DC makes both BitBlt and PrintWindow draw
                // straight into the bits read below. The old object is put back before the DIB is
                // deleted.
                val old = g.SelectObject(hdcMem, dib)
                try {
                    // 先 BitBlt 直接读取窗口 DC；结果近乎全黑时
                    // 回退到 PrintWindow（PW_RENDERFULLCONTENT）再画一次
                    g.BitBlt(hdcMem, 0, 0, width, height, hdcWin, 0, 0, SRCCOPY)
                    // readPixels copies the pixels into a Java array, so clearing the DIB
                    // afterwards does not change this copy.
                    var pixels = readPixels(bits, width * height)
                    if (nonBlackRatio(pixels) < MIN_NON_BLACK) {
                        // 回退前清零，避免混入 BitBlt 留下的像素
                        bits.clear(width.toLong() * height * 4)
                        u.PrintWindow(hwnd, hdcMem, PW_RENDERFULLCONTENT)
                        pixels = readPixels(bits, width * height)
                    }
                    // This second check applies to whichever result is kept, so a frame that is
                    // still black after PrintWindow yields null.
                    if (nonBlackRatio(pixels) < MIN_NON_BLACK) return null
                    // Each BGRA pixel read as a little-endian int forms 0xAARRGGBB, which is the
                    // layout setRGB expects. TYPE_INT_RGB then discards the alpha byte.
                    return BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).also {
                        it.setRGB(0, 0, width, height, pixels, 0, width)
                    }
                } finally {
                    g.SelectObject(hdcMem, old)
                    g.DeleteObject(dib)
                }
            } finally {
                g.DeleteDC(hdcMem)
            }
        } finally {
            u.ReleaseDC(hwnd, hdcWin)
        }
    }

    /** DIB 节的 BITMAPINFOHEADER：32 位，负高度（自上而下） */
    private fun createBitmapInfo(width: Int, height: Int): Memory =
        Memory(40).apply {
            setInt(0, 40)            // biSize
            setInt(4, width)         // biWidth
            setInt(8, -height)       // biHeight：负 = 顶向下，无需上下翻转
            setShort(12, 1)          // biPlanes
            setShort(14, 32)         // biBitCount：32 位 BGRA
            setInt(16, BI_RGB)       // biCompression
            // For a 640×480 image, this stores 1228800.
            setInt(20, width * height * 4) // biSizeImage
        }

    /**
     * BI_RGB means uncompressed pixels.
     */
    private const val BI_RGB: Int = 0

    private fun readPixels(pointer: Pointer, count: Int): IntArray {
        val arr = pointer.getIntArray(0L, count)
        // DIB 的 alpha 字节未定义，统一置为不透明
        for (i in arr.indices) arr[i] = arr[i] or 0xFF000000.toInt()
        return arr
    }

    private fun nonBlackRatio(pixels: IntArray): Double {
        // An empty array returns 0.0, so callers treat it as all black.
        if (pixels.isEmpty()) return 0.0
        var n = 0
        for (v in pixels) {
            // A pixel counts when any of its red, green or blue bytes exceeds 0x08: 0x090000 and
            // 0x0000FF count, while 0x080808 does not.
            if (((v shr 16) and 0xFF) > 0x08 || ((v shr 8) and 0xFF) > 0x08 || (v and 0xFF) > 0x08) n++
        }
        return n.toDouble() / pixels.size
    }

    /**
     * 向 ffplay 子窗投递一个按键：先投递 WM_SETFOCUS，再以重复计数 1、扫描码
     * 及扩展键标志组装 lParam，投递 WM_KEYDOWN / WM_KEYUP。
     *
     * @param keyUp true = WM_KEYUP，false = WM_KEYDOWN
     */
    fun sendKey(child: WinDef.HWND, vk: Int, keyUp: Boolean) {
        val u = getUser32() ?: return
        runCatching {
            // Posted messages are queued in order, so the focus message reaches the window before
            // the key message.
            u.PostMessageW(child, WM_SETFOCUS, 0L, 0L)
            // Map type 0 converts a virtual-key code into a scan code.
            val scan = u.MapVirtualKeyW(vk, 0)
            // Bits 0–15 hold a repeat count of 1 and bits 16–23 hold the scan code. For a scan
            // code of 0x1E, key-down gives 0x001E0001, and key-up adds bits 30 and 31 for
            // 0xC01E0001. Extended keys also set bit 24.
            var lParam = 1L or (scan.toLong() shl 16)
            if (isExtendedKey(vk)) lParam = lParam or (1L shl 24)
            if (keyUp) lParam = lParam or (1L shl 30) or (1L shl 31)
            u.PostMessageW(child, if (keyUp) WM_KEYUP else WM_KEYDOWN, vk.toLong(), lParam)
        }
    }

    /** 方向键 / 翻页 / Home / End / Ins / Del / Win 键为扩展键，按键标志需置 extended 位。 */
    private fun isExtendedKey(vk: Int): Boolean = when (vk) {
        0x25, 0x26, 0x27, 0x28, // ← ↑ → ↓
        0x21, 0x22,             // PageUp / PageDown
        0x23, 0x24,             // End / Home
        0x2D, 0x2E,             // Insert / Delete
        0x5B, 0x5C, 0x5D ->     // 左 Win / 右 Win / 应用键
            true
        else -> false
    }

    /**
     * JNA binds each method to the user32 export of the same name. The W suffix selects
     * wide-character entry points, and device-context handles are passed as raw Pointers.
     */
    @Suppress("FunctionName")
    private interface User32Ex : Library {
        fun EnumWindows(cb: WinUser.WNDENUMPROC, data: Pointer?): Boolean
        fun GetWindowThreadProcessId(hwnd: WinDef.HWND, pid: IntByReference): Int
        fun IsWindowVisible(hwnd: WinDef.HWND): Boolean
        fun SetParent(child: WinDef.HWND, parent: WinDef.HWND?): WinDef.HWND?
        fun GetWindowLongW(hwnd: WinDef.HWND, index: Int): Int
        fun SetWindowLongW(hwnd: WinDef.HWND, index: Int, value: Int): Int
        fun MoveWindow(hwnd: WinDef.HWND, x: Int, y: Int, w: Int, h: Int, repaint: Boolean): Boolean
        fun SetWindowPos(hwnd: WinDef.HWND, after: WinDef.HWND?, x: Int, y: Int, cx: Int, cy: Int, flags: Int): Boolean
        fun ShowWindow(hwnd: WinDef.HWND, cmd: Int): Boolean
        fun PostMessageW(hwnd: WinDef.HWND, msg: Int, wParam: Long, lParam: Long): Boolean
        fun MapVirtualKeyW(code: Int, mapType: Int): Int
        fun GetWindowRect(hwnd: WinDef.HWND, rect: WinDef.RECT): Boolean
        fun GetClientRect(hwnd: WinDef.HWND, rect: WinDef.RECT): Boolean
        fun GetDC(hwnd: WinDef.HWND): Pointer?
        fun ReleaseDC(hwnd: WinDef.HWND, hdc: Pointer?): Int
        fun PrintWindow(hwnd: WinDef.HWND, hdc: Pointer?, flags: Int): Boolean
    }

    /**
     * JNA binds each method to the gdi32 export of the same name. DC, bitmap and object handles
     * are all raw Pointers, and a null return signals that creation failed.
     */
    @Suppress("FunctionName")
    private interface Gdi32Ex : Library {
        fun CreateCompatibleDC(hdc: Pointer?): Pointer?
        fun DeleteDC(hdc: Pointer?): Boolean
        fun CreateDIBSection(hdc: Pointer?, bmi: Pointer?, usage: Int, bits: PointerByReference?, section: Pointer?, offset: Int): Pointer?
        fun SelectObject(hdc: Pointer?, obj: Pointer?): Pointer?
        fun DeleteObject(obj: Pointer?): Boolean
        fun BitBlt(dst: Pointer?, x: Int, y: Int, w: Int, h: Int, src: Pointer?, srcX: Int, srcY: Int, rop: Int): Boolean
    }
}
