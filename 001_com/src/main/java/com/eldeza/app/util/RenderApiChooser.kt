package com.eldeza.app.util

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/**
 * 渲染接口选择器（仅 Windows 使用）。
 *
 *  - OPENGL : 默认渲染接口。
 *  - SOFTWARE : CPU 软件渲染，用于老旧/基础显卡及虚拟机显卡。
 *
 * 本类通过注册表读取显示适配器的驱动描述，命中老旧/基础显卡 marker 时降级为 SOFTWARE，
 * 否则使用 OPENGL。
 */
object RenderApiChooser {

    // 老核显 / 基础显卡 / 虚拟机的驱动描述 marker（统一小写）。
    private val LEGACY_GPU_MARKERS = listOf(
        // ---- AMD / ATI Radeon 老显卡 ----
        "radeon 3000", "radeon 3100", "radeon 3200", "radeon 3300", "radeon 3400",
        "radeon hd 2", "radeon hd 3", "radeon hd 4", "radeon hd 5",
        "radeon x1", "radeon x2", "radeon x3", "radeon x6",
        // ---- Intel 老集显 ----
        "intel(r) gma",
        "intel gma",
        "mobile intel",
        // ---- 基础设备 / 虚拟机显卡 ----
        "microsoft basic",       // Microsoft Basic Display Adapter
        "standard vga",
        "vmware svga", "virtualbox", "qemu", "cirrus",
    )

    /**
     * 选择 Windows 渲染接口，返回 "OPENGL" / "SOFTWARE"。
     * 任一驱动描述命中老旧显卡 marker → SOFTWARE；否则 → OPENGL。
     */
    fun chooseWindows(): String {
        // Lowercased substring match, so one matching adapter among several is enough to force
        // SOFTWARE. An empty list yields OPENGL.
        val legacy = listGpuDriverDescriptions().firstOrNull { desc ->
            val d = desc.lowercase()
            LEGACY_GPU_MARKERS.any { d.contains(it) }
        }
        return if (legacy != null) {
            Log.w("YunX-Render", "检测到老旧/基础显卡「$legacy」，改用 SOFTWARE 渲染（避免文字不显示）")
            "SOFTWARE"
        } else {
            "OPENGL"
        }
    }

    /**
     * 取显示适配器的驱动描述（DriverDesc）。
     *
     * 依次读取 HKLM\HARDWARE\DEVICEMAP\VIDEO 下的 \Device\Video0..7，取其指向的注册表键，
     * 再读取该键的 DriverDesc；遇到不存在的 VideoN 即停止。任何异常都返回空列表。
     */
    private fun listGpuDriverDescriptions(): List<String> = try {
        val out = ArrayList<String>()
        // The first missing VideoN ends the scan, and at most eight entries are read.
        for (i in 0 until 8) {
            val devicePath = runCatching {
                Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE, "HARDWARE\\DEVICEMAP\\VIDEO", "\\Device\\Video$i",
                )
            }.getOrNull() ?: break
            // Only the part after \Registry\Machine\ is kept, giving a path relative to HKLM.
            // Without that prefix the default "" makes the entry skipped.
            val key = devicePath.substringAfter("\\Registry\\Machine\\", "").trim()
            if (key.isNotEmpty()) {
                val desc = runCatching {
                    Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, "DriverDesc")
                }.getOrNull()
                if (!desc.isNullOrBlank()) out.add(desc)
            }
        }
        out
    } catch (_: Throwable) {
        emptyList()
    }
}
