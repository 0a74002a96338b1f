/*
 * Extension functions on OrbCore take text from the clipboard, copy an item's source back to it,
 * reveal a saved item on disk, and label an item by its URL host. Clipboard text must pass blank,
 * length and parser checks before submit. Failures set message instead of throwing. Revealing
 * picks a target from orbSavedTargets. On Windows it then opens Explorer with the file selected
 * through shell32 and ole32 via JNA, and elsewhere it opens the folder through Desktop.
 */
package com.eldeza.app.orb

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.util.Locale

internal fun OrbCore.pollClipboard() {
    val text = clipboard.observe() ?: return
    // When no candidate is held, candidateSignature is reset before inspectClipboard examines the
    // newly observed text.
    if (candidate == null) candidateSignature = ""
    inspectClipboard(text)
}

internal fun OrbCore.submitClipboard() {
    val text = try {
        clipboard.text()
    } catch (_: Exception) {
        message = "剪贴板暂时忙，请稍后再试"
        return
    }
    if (text.isBlank()) {
        message = "剪贴板里还没有文字，先复制一个链接"
        return
    }
    // Text over 65536 characters is rejected before parsing, so the parser never runs on it.
    if (text.length > 65536) {
        message = "复制的内容太长，请只复制链接或分享文字"
        return
    }
    if (OrbInputParser.parse(text).isEmpty()) {
        message = "剪贴板里没有链接，请复制作品或文件的分享链接"
        return
    }
    submit(text)
}

internal fun orbSourceText(item: OrbItem): String = item.input.ifBlank { item.url }

internal fun OrbCore.copySource(item: OrbItem) {
    val source = orbSourceText(item)
    if (source.isBlank()) {
        message = "这份内容没有可复制的来源"
        return
    }
    try {
        clipboard.copy(source)
        message = "完整来源已复制"
    } catch (_: Exception) {
        message = "剪贴板暂时忙，请稍后再试"
    }
}

/**
 * Only items whose status equals "已保存" yield targets. Files from orbActionFiles come before
 * existing directories from paths, and revealItem relies on that order.
 */
internal fun orbSavedTargets(item: OrbItem): List<File> {
    if (item.status != "已保存") return emptyList()
    val files = orbActionFiles(item)
    val directories = item.paths.map(::File).filter { it.isDirectory }
    return files + directories
}

/**
 * Directories are passed as they are, while files get the "/select," prefix so Explorer highlights
 * them; for example, C:\d\a.mp4 becomes "/select,C:\d\a.mp4". The default path uses SystemRoot and
 * falls back to C:\Windows.
 */
internal fun orbRevealArguments(
    target: File,
    explorer: String = File(System.getenv("SystemRoot") ?: "C:\\Windows", "explorer.exe").absolutePath
): List<String> =
    if (target.isDirectory) listOf(explorer, target.absolutePath)
    else listOf(explorer, "/select,${target.absolutePath}")

internal fun orbRevealFileInShell(target: File) {
    require(target.isFile) { "保存的文件可能已移动" }
    val shell = Native.load("shell32", OrbShell32::class.java)
    val ole = Native.load("ole32", OrbOle32::class.java)
    // The result is kept so that CoUninitialize runs in the finally block only when initialization
    // returned a non-negative value.
    val oleResult = ole.CoInitializeEx(null, 0x2)
    val folder = PointerByReference()
    val file = PointerByReference()
    try {
        check(
            shell.SHParseDisplayName(WString(target.absoluteFile.parent),
                null, folder, 0, null) >= 0
        ) { "无法定位保存文件夹" }
        check(
            shell.SHParseDisplayName(WString(target.absolutePath),
                null, file, 0, null) >= 0
        ) { "无法定位保存文件" }
        // SHOpenFolderAndSelectItems takes an array of child IDs, so one pointer-sized block holds
        // the single last ID found within the file's ID list.
        Memory(Native.POINTER_SIZE.toLong()).use { children ->
            children.setPointer(0, shell.ILFindLastID(file.value))
            check(
                shell.SHOpenFolderAndSelectItems(
                    folder.value,
                    1,
                    children,
                    0
                ) >= 0
            ) { "暂时无法打开文件位置" }
        }
    } finally {
        // Both ID lists are freed whether or not the shell calls succeeded, and null values are
        // skipped.
        file.value?.let(ole::CoTaskMemFree)
        folder.value?.let(ole::CoTaskMemFree)
        if (oleResult >= 0) ole.CoUninitialize()
    }
}

internal fun OrbCore.revealItem(item: OrbItem) {
    val saved = orbSavedTargets(item)
    // Prefers the first target whose kind is not "text", otherwise the first target at all.
    val target = saved.firstOrNull { orbFileKind(it.name) != "text" } ?: saved.firstOrNull()
    if (target == null) {
        message =
            if (item.status == "已保存") "保存的文件可能已移动，请检查保存位置"
            else "这份内容还没有保存完成"
        return
    }
    try {
        // Windows files go through the shell call. Directories, or any target off Windows, are
        // opened by Desktop as the directory itself or the file's parent, so nothing is selected.
        if (Platform.isWindows() && target.isFile) orbRevealFileInShell(target)
        else Desktop.getDesktop().open(if (target.isDirectory) target else target.parentFile)
    } catch (_: Exception) {
        message = "暂时无法打开文件位置，请稍后重试"
    }
}

private val orbSourceNames = listOf(
    "抖音" to listOf("douyin.com"),
    "快手" to listOf("kuaishou.com", "gifshow.com", "chenzhongtech.com"),
    "哔哩哔哩" to listOf("bilibili.com", "b23.tv"),
    "小红书" to listOf("xiaohongshu.com", "xhslink.com"),
    "微博" to listOf("weibo.com", "weibo.cn"),
    "弹幕视频" to listOf("acfun.cn"),
    "插画社区" to listOf("pixiv.net"),
    "夸克网盘" to listOf("quark.cn"),
    "优视网盘" to listOf("uc.cn"),
    "百度网盘" to listOf("baidu.com"),
    "123云盘" to listOf("123pan.com", "123pan.cn", "123865.com", "123684.com"),
    "139云盘" to listOf("139.com", "10086.cn"),
    "115网盘" to listOf("115.com"),
    "迅雷网盘" to listOf("xunlei.com"),
    "蓝奏网盘" to listOf("lanzou.com", "lanzoui.com", "lanzoux.com", "ilanzou.com"),
    "代码托管" to listOf("github.com", "githubusercontent.com"),
    "油管视频" to listOf("youtube.com", "youtu.be"),
    "海外短视频" to listOf("tiktok.com"),
    "推特" to listOf("x.com", "twitter.com"),
    "脸书" to listOf("facebook.com", "fb.watch"),
    "照片社区" to listOf("instagram.com"),
    "海外视频" to listOf("dailymotion.com", "dai.ly"),
    "西瓜视频" to listOf("ixigua.com"),
    "优酷" to listOf("youku.com"),
    "爱奇艺" to listOf("iqiyi.com"),
    "腾讯视频" to listOf("v.qq.com")
)

internal fun orbSourceLabel(item: OrbItem): String {
    // A malformed URL or one without a host gives an empty host, which matches no suffix and ends
    // in "直接链接".
    val host = runCatching { URI(item.url).host.orEmpty().lowercase(Locale.ROOT) }
        .getOrDefault("")
    return orbSourceNames.firstOrNull { (_, suffixes) ->
        suffixes.any { host == it || host.endsWith(".$it") }
    }?.first ?: "直接链接"
}
