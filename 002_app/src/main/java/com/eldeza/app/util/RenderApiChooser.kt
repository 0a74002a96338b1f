/*
 * Picks a render pipeline name from the installed display adapters. gpuNames reads adapter
 * descriptions from the Windows registry through JNA. chooseWindows returns "SOFTWARE" if any
 * description contains a listed marker and "OPENGL" otherwise, so a registry failure, which yields
 * an empty list, also means "OPENGL".
 */
package com.eldeza.app.util

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/**
 * 根据显卡型号选择渲染管线。
 *
 * 老旧显卡、核显、基础渲染器（Microsoft Basic / Standard VGA / VMware SVGA / VirtualBox / QEMU 等）→ `SOFTWARE`，
 * 其余情况（包括注册表读不到显卡）→ `OPENGL`。
 */
object RenderApiChooser {
    /** 已知老旧 / 基础渲染器标记（小写子串匹配）。 */
    private val LEGACY_GPU_MARKERS = listOf(
        "radeon 3000", "radeon 3100", "radeon 3200", "radeon 3300", "radeon 3400",
        "radeon hd 2", "radeon hd 3", "radeon hd 4", "radeon hd 5",
        "radeon x1", "radeon x2", "radeon x3", "radeon x6",
        "intel(r) gma", "intel gma", "mobile intel",
        "microsoft basic", "standard vga", "vmware svga", "virtualbox",
        "qemu", "cirrus",
    )

    /** Windows 默认首选渲染 API。 */
    fun chooseWindows(): String {
        // The markers are lower case, so lowercasing the name makes the match case-insensitive,
        // e.g. "Intel(R) GMA 3150" matches "intel(r) gma".
        val gpu = gpuNames().firstOrNull { name ->
            val n = name.lowercase()
            LEGACY_GPU_MARKERS.any { n.contains(it) }
        }
        if (gpu != null) {
            Log.w("YunX-Render", "检测到老旧/基础显卡「$gpu」，改用 SOFTWARE 渲染（避免文字不显示）")
            return "SOFTWARE"
        }
        return "OPENGL"
    }

    /** 通过注册表 `HARDWARE\DEVICEMAP\VIDEO` 找到各显卡的注册表路径，再读取其中 `DriverDesc` 里的友好名。 */
    private fun gpuNames(): List<String> {
        return try {
            val names = mutableListOf<String>()
            // 最多查 \Device\Video0..7；读不到时停止。
            for (i in 0..7) {
                val link = try {
                    Advapi32Util.registryGetStringValue(
                        WinReg.HKEY_LOCAL_MACHINE,
                        "HARDWARE\\DEVICEMAP\\VIDEO",
                        "\\Device\\Video$i",
                    )
                } catch (_: Throwable) {
                    null
                } ?: break
                // 取 `\Registry\Machine\` 之后的相对路径（HKLM 下）。
                val relPath = link.substringAfter("\\Registry\\Machine\\", "").trim()
                // A link without the machine prefix gives an empty path and is skipped without
                // ending the scan.
                if (relPath.isEmpty()) continue
                // A missing or unreadable DriverDesc is ignored and the next index is still tried.
                val desc = try {
                    Advapi32Util.registryGetStringValue(
                        WinReg.HKEY_LOCAL_MACHINE,
                        relPath,
                        "DriverDesc",
                    )
                } catch (_: Throwable) { null }
                if (!desc.isNullOrBlank()) names.add(desc)
            }
            names
        } catch (_: Throwable) { emptyList() }
    }
}
