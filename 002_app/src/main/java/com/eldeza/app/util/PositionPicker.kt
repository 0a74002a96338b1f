/*
 * Runs an external picker program as a child process and turns the first line it prints into a
 * screen position. pick asks resolveExe for the executable, which tries an environment-variable
 * path, then a copy unpacked from a classpath resource, then files near the working directory. The
 * preview settings go to the program as command-line options; stdout is parsed and stderr is only
 * logged. A resource copy is deleted in the finally block whether parsing succeeded or not.
 */
package com.eldeza.app.util

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 「设置主窗口位置」拾取器：以独立进程运行 `YunX-PositionPicker.exe`，从其 stdout 读取拾取结果。
 *
 * 查找顺序：`YUNXPC_PICKER` 环境变量指定路径 → jar 内嵌 `yunx/YunX-PositionPicker.exe` 资源（解包到临时文件）
 * → 开发态 `build/YunX-PositionPicker.exe` 等候选 → 都没有则记录警告并返回 null。
 */
object PositionPicker {
    private const val TAG = "YunX-Picker"

    private const val EXE_NAME = "YunX-PositionPicker.exe"

    data class Position(val x: Int, val y: Int)

    /**
     * 阻塞运行遮罩进程，返回拾取到的位置坐标；进程未输出 `SAVE <x> <y>`、出错或找不到 EXE 时返回 null。
     *
     * @param boxWidth  预览框宽。
     * @param boxHeight 预览框高。
     * @param initialX  初始 x。
     * @param initialY  初始 y。
     * @param scale     缩放比例。
     * @param colorRgb  颜色 RGB（取低 24 位，0xRRGGBB）。
     * @param reduceMotion 是否降低动画。
     */
    fun pick(
        boxWidth: Int,
        boxHeight: Int,
        initialX: Int,
        initialY: Int,
        scale: Float,
        colorRgb: Int,
        reduceMotion: Boolean,
    ): Position? {
        /**
         * With no executable found, the method returns before the try/finally, so no cleanup runs.
         */
        val resolved = resolveExe() ?: run {
            Log.w(TAG, "未找到 $EXE_NAME，无法设置主窗口位置（jar 内 yunx/$EXE_NAME 资源缺失，且开发态 build\\ 下也没有）")
            return null
        }
        try {
            return try {
                // Each option is a separate argument, so no shell quoting is involved; the colour
                // keeps its low 24 bits as six upper-case hex digits, e.g. 0x00FF8000 becomes
                // FF8000.
                val process = ProcessBuilder(
                    resolved.exe.absolutePath,
                    "--scale", scale.toString(),
                    "--box-w", boxWidth.toString(),
                    "--box-h", boxHeight.toString(),
                    "--x", initialX.toString(),
                    "--y", initialY.toString(),
                    "--color", "%06X".format(colorRgb and 0xFFFFFF),
                    "--reduce-motion", if (reduceMotion) "1" else "0",
                ).start()
                // 首行结果形如 `SAVE <x> <y>`。
                val line = process.inputStream.bufferedReader().use { it.readLine() }
                // readLine has already blocked until a line or end of stream arrived, so this
                // ten-second limit only bounds the wait after that; after a timeout the line read
                // is still parsed.
                if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroy()
                val err = process.errorStream.bufferedReader().use { it.readText() }.trim()
                if (err.isNotEmpty()) Log.w(TAG, "遮罩进程 stderr：$err")
                // A first line without the "SAVE " prefix, or no line at all, gives null.
                val saved = line?.takeIf { it.startsWith("SAVE ") } ?: return null
                // "SAVE 120 -40" gives x=120 and y=-40; tokens after the second are ignored, and a
                // non-numeric token gives null.
                val parts = saved.removePrefix("SAVE ").trim().split(' ')
                val x = parts.getOrNull(0)?.toIntOrNull()
                val y = parts.getOrNull(1)?.toIntOrNull()
                if (x != null && y != null) Position(x, y) else null
            } catch (t: Throwable) {
                // Start failures, I/O errors and an interrupted wait all become a null result
                // here.
                Log.w(TAG, "遮罩进程异常：$t")
                null
            }
        } finally {
            // 解包出的临时 EXE 用完即删。
            if (resolved.temporary) deleteQuietly(resolved.exe)
        }
    }

    /** 解析到的 EXE：exe + 是否为解包的临时文件（用完需删）。 */
    private data class Resolved(val exe: File, val temporary: Boolean)

    /** 1) `YUNXPC_PICKER` 环境变量；2) jar 内嵌资源 → 临时解包；
     *  3) 从 user.dir 起逐级向上（最多 4 级）查找 EXE 本身或其 `build/` 下的 EXE（开发）。 */
    private fun resolveExe(): Resolved? {
        /**
         * A blank variable or a path that is not an existing file falls through to the next
         * source.
         */
        System.getenv("YUNXPC_PICKER")?.takeIf { it.isNotBlank() }?.let { path ->
            File(path).takeIf { it.isFile }?.let { return Resolved(it, temporary = false) }
        }
        /**
         * Only the unpacked copy is marked temporary, so pick deletes only that one.
         */
        extractFromJar()?.let { return Resolved(it, temporary = true) }
        for (file in devCandidates()) if (file.isFile) return Resolved(file, temporary = false)
        return null
    }

    /** 从 jar 内嵌资源 `yunx/$EXE_NAME` 解包到临时文件。 */
    private fun extractFromJar(): File? {
        return try {
            val loader = PositionPicker::class.java.classLoader
            val resource = loader.getResourceAsStream("yunx/$EXE_NAME") ?: return null
            val bytes = resource.use { it.readBytes() }
            // Each call writes a new uniquely named temp file.
            val tmp = File.createTempFile("yunx-picker-", ".exe")
            tmp.writeBytes(bytes)
            tmp
        } catch (t: Throwable) {
            Log.w(TAG, "释放 $EXE_NAME 到临时目录失败：$t")
            null
        }
    }

    /** 解包文件用完即删，尽量不在 TEMP 残留；文件被占用时容忍失败（只靠 deleteOnExit 兜底）。 */
    private fun deleteQuietly(file: File) {
        // Up to five attempts 50 ms apart let the exited process release the file; a missing file
        // counts as deleted.
        for (attempt in 0..4) {
            if (!file.exists() || file.delete()) return
            try { Thread.sleep(50) } catch (_: Throwable) {}
        }
        file.deleteOnExit()
    }

    private fun devCandidates(): List<File> {
        val result = mutableListOf<File>()
        // Each of up to four levels, starting at the working directory, adds the directory and its
        // build subdirectory, giving at most eight paths, nearest first; the loop stops early at
        // the filesystem root.
        var dir: File? = File(System.getProperty("user.dir", ".")).absoluteFile
        var depth = 0
        while (dir != null && depth < 4) {
            result.add(File(dir, EXE_NAME))
            result.add(File(File(dir, "build"), EXE_NAME))
            dir = dir.parentFile
            depth++
        }
        return result
    }
}
