/*
 * Sorts a string into magnet link, ed2k link or local `.torrent` path, leaving the first two
 * checks to `MagnetLink` and `Ed2kLink`. Platform, display name and known size are all derived
 * from these same checks.
 */
package com.eldeza.app.data.download

/**
 * P2P 链接的聚合识别：磁力链接 / ed2k / .torrent 种子文件。
 */
object P2PLink {

    private const val TORRENT_SUFFIX = ".torrent"

    /** 是否是 P2P 链接。 */
    fun matches(url: String): Boolean =
        MagnetLink.isMagnet(url) || Ed2kLink.isEd2k(url) || isTorrentFile(url)

    /** 是否 .torrent 种子文件本身（带 "://" 的链接不算）。 */
    fun isTorrentFile(url: String): Boolean {
        val t = url.trim()
        if (t.contains("://")) return false
        // A bare `.torrent` with no name in front is rejected.
        if (t.length <= TORRENT_SUFFIX.length) return false
        return t.endsWith(TORRENT_SUFFIX, ignoreCase = true)
    }

    /** P2P 链接对应的平台：ed2k 之外都归为 magnet。 */
    fun platformFor(url: String): String =
        if (Ed2kLink.isEd2k(url)) "ed2k" else "magnet"

    /** 显示名：按链接类型取名，都不匹配时为空。 */
    fun displayName(url: String): String = when {
        MagnetLink.isMagnet(url) -> MagnetLink.displayName(url)
        Ed2kLink.isEd2k(url) -> Ed2kLink.fileName(url)
        isTorrentFile(url) -> torrentDisplayName(url)
        else -> ""
    }

    /** 已知大小：只有 ed2k 可从链接读出，其余返回 -1。 */
    fun knownSize(url: String): Long = when {
        Ed2kLink.isEd2k(url) -> Ed2kLink.fileSize(url)
        else -> -1L
    }

    /** 种子文件的显示名：取路径最后一段，去掉 .torrent 扩展名。 */
    private fun torrentDisplayName(url: String): String {
        // Backslashes are normalised first, so `C:\dl\Movie.TORRENT` gives `Movie.TORRENT`, then
        // `Movie`.
        val cut = url.trim().replace('\\', '/').substringAfterLast('/')
        return if (cut.length > TORRENT_SUFFIX.length && cut.endsWith(TORRENT_SUFFIX, ignoreCase = true))
            cut.dropLast(TORRENT_SUFFIX.length) else cut
    }
}
