/*
 * Wraps bundled ffmpeg and ffprobe executables to remux videos to MP4, read media metadata and
 * extract audio tracks into a target directory. Every tool run goes through process, which runs
 * one child process at a time on a single daemon thread, sends its output to temporary files and
 * kills it on timeout or cancellation. Metadata results are cached by file fingerprint under a
 * mutex. Extracted files are written to a temporary file first and then moved to a free name by
 * publish. close must be called to shut down the worker thread.
 */
package com.eldeza.app.orb

import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class OrbLocalMedia(private val program: File, private val scratch: File) : AutoCloseable {
    /**
     * Single daemon thread that all tool runs execute on; it is shut down by close.
     */
    private val dispatcher = Executors.newSingleThreadExecutor(::createDaemonThread).asCoroutineDispatcher()
    /**
     * One permit, so even when callers run concurrently, only one external tool runs at a time.
     */
    private val gate = Semaphore(1)
    /**
     * Serializes metadata lookups, so a cache miss runs its probe while holding the lock and
     * concurrent callers wait rather than probing the same file twice.
     */
    private val metadataLock = Mutex()
    private val metadataCache = LinkedHashMap<String, OrbMediaInfo>()
    /**
     * Counts real ffprobe runs; cache hits and receipt matches do not increment it.
     */
    internal var probeInvocations = 0

    /**
     * Resolves a tool under the program folder and fails with an IllegalStateException when the
     * executable is missing.
     */
    fun tool(name: String): File =
        File(program, "worker/_internal/tools/$name.exe").also { check(it.isFile) { "本地媒体组件缺失，请重新打开完整软件" } }

    suspend fun saveWebVideoMp4(source: File, output: File) {
        try {
            // Copies the first video stream and any audio streams without re-encoding, moves the
            // MP4 index to the front of the file and allows up to ten minutes.
            process(
                listOf(
                    tool("ffmpeg").absolutePath,
                    "-nostdin",
                    "-v",
                    "error",
                    "-xerror",
                    "-y",
                    "-i",
                    source.absolutePath,
                    "-map",
                    "0:v:0",
                    "-map",
                    "0:a?",
                    "-c",
                    "copy",
                    "-movflags",
                    "+faststart",
                    "-f",
                    "mp4",
                    output.absolutePath
                ),
                600_000
            )
            check(output.isFile && output.length() > 0L)
        } catch (error: TimeoutCancellationException) {
            // This catch must come before the CancellationException one, because a timeout is
            // itself a CancellationException and would otherwise be rethrown unchanged.
            throw IllegalStateException("视频没有保存完成，请重试", error)
        } catch (error: CancellationException) {
            // A real cancellation passes through here without being turned into the save error.
            throw error
        } catch (error: Exception) {
            throw IllegalStateException("视频没有保存完成，请重试", error)
        }
    }

    suspend fun process(command: List<String>, timeoutMs: Long = 120_000): String = withContext(dispatcher) {
        gate.withPermit {
            scratch.mkdirs()
            // Output goes to files instead of pipes, so a chatty tool cannot block on a full pipe
            // buffer; stderr is captured but never read.
            val stdout = File.createTempFile("result-", ".txt", scratch)
            val stderr = File.createTempFile("errors-", ".txt", scratch)
            var process: Process? = null
            try {
                process = ProcessBuilder(command).redirectOutput(stdout).redirectError(stderr).start()
                withTimeout(timeoutMs) {
                    // Polls every 35 ms; ensureActive and delay let a timeout or caller
                    // cancellation end the wait.
                    while (process.isAlive) {
                        ensureActive()
                        delay(35)
                    }
                }
                check(process.exitValue() == 0) { "本地处理没有完成，请检查文件是否包含可用的音轨" }
                // Output is capped at 1 MiB (1,048,576 bytes) before it is read into memory.
                check(stdout.length() <= 1_048_576) { "本地处理返回的信息过长" }
                stdout.readText(Charsets.UTF_8)
            } finally {
                // Runs on every exit path; it does nothing when the process has already finished,
                // so in practice it kills only tools still running after a timeout, cancellation
                // or other failure.
                process?.let(::destroyTree)
                stdout.delete()
                stderr.delete()
            }
        }
    }

    suspend fun metadata(file: File, kind: String, receipt: JSONObject? = null): OrbMediaInfo = metadataLock.withLock {
        val key = orbFingerprint(listOf(file))
        // A hit does not move the entry, so eviction follows insertion order, not recent use.
        metadataCache[key]?.let { return@withLock it }
        val value = readMetadata(file, kind, receipt)
        metadataCache[key] = value
        // Keep at most 32 entries, dropping the oldest first.
        if (metadataCache.size > 32) metadataCache.remove(metadataCache.keys.first())
        value
    }

    private suspend fun readMetadata(file: File, kind: String, receipt: JSONObject?): OrbMediaInfo {
        // For example, "clip.mov" gives "MOV"; files without an extension give an empty format.
        val declaredFormat = file.extension.uppercase(Locale.ROOT).take(16)
        // A receipt for the same file with the same size is trusted instead of probing again.
        if (receipt != null && receipt.optLong("bytes") == file.length()) {
            // Canonicalizing can throw on bad paths, which counts as no match. A receipt without
            // "bytes" reads as 0, so it can still match an empty file.
            val matchedFile = runCatching {
                File(receipt.optString("path")).canonicalFile == file.canonicalFile
            }.getOrDefault(false)
            if (matchedFile) return OrbMediaInfo(
                declaredFormat,
                receipt.optInt("width"),
                receipt.optInt("height"),
                receipt.optDouble("fps", 0.0),
                receipt.optDouble("duration", 0.0),
                receipt.optString("codec"),
                receipt.optString("audio_codec"),
                file.length()
            )
        }
        // When neither the caller's kind nor the name-based kind is media, only the format and
        // size are returned, with no probe.
        if (kind !in listOf("video", "audio", "image") && orbFileKind(file.name) !in listOf("video", "audio", "image")) {
            return OrbMediaInfo(declaredFormat, bytes = file.length())
        }
        probeInvocations++
        val output = process(
            listOf(
                tool("ffprobe").absolutePath,
                "-v",
                "error",
                "-show_streams",
                "-show_format",
                "-of",
                "json",
                file.absolutePath
            ),
            30_000
        )
        val document = JSONObject(output)
        // Non-object entries in the streams array are skipped.
        val streams = document.optJSONArray("streams")?.let { array ->
            (0 until array.length()).mapNotNull(array::optJSONObject)
        }.orEmpty()
        // Largest video stream that is not embedded cover art.
        val visual = streams.filter { stream ->
            stream.optString("codec_type") == "video" &&
                stream.optJSONObject("disposition")?.optInt("attached_pic", 0) != 1
        }.maxByOrNull { stream -> stream.optInt("width").toLong() * stream.optInt("height").toLong() }
        // Only the first audio stream is reported.
        val audio = streams.firstOrNull { it.optString("codec_type") == "audio" }
        // For images, frame rate and duration are forced to 0.
        val imageLike = kind == "image" || orbFileKind(file.name) == "image"
        // mjpeg becomes JPG only for images, because the same codec also appears as a video stream
        // inside movie containers.
        val codecFormat = when (visual?.optString("codec_name")) {
            "bmp" -> "BMP"
            "gif" -> "GIF"
            "mjpeg" -> if (imageLike) "JPG" else declaredFormat
            "png" -> "PNG"
            "webp" -> "WEBP"
            else -> declaredFormat
        }
        return OrbMediaInfo(
            codecFormat,
            visual?.optInt("width") ?: 0,
            visual?.optInt("height") ?: 0,
            if (imageLike) 0.0 else parseFrameRate(visual?.optString("avg_frame_rate").orEmpty()),
            if (imageLike) 0.0 else document.optJSONObject("format")?.optDouble("duration", 0.0)
                ?.takeIf(Double::isFinite) ?: 0.0,
            visual?.optString("codec_name").orEmpty(),
            audio?.optString("codec_name").orEmpty(),
            file.length()
        )
    }

    /**
     * Picks a container extension from the probed audio codec, and falls back to Matroska for
     * codecs it does not list.
     */
    suspend fun audio(source: File, info: OrbMediaInfo, directory: File): File {
        val extension = when (info.audioCodec.lowercase(Locale.ROOT)) {
            "aac" -> "m4a"
            "alac" -> "m4a"
            "flac" -> "flac"
            "mp3" -> "mp3"
            "opus" -> "opus"
            "vorbis" -> "ogg"
            else -> "mka"
        }
        directory.mkdirs()
        // Created inside the target directory, so publish only has to rename the file within that
        // directory.
        val temporary = File.createTempFile(".shiqu-audio-", ".$extension", directory)
        try {
            // Audio files are copied byte for byte and published under their own extension; other
            // files have their first audio stream remuxed without re-encoding, using the default
            // two-minute timeout.
            if (orbFileKind(source.name) == "audio") {
                Files.copy(source.toPath(), temporary.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } else {
                val muxer = when (extension) {
                    "m4a" -> "ipod"
                    "mka" -> "matroska"
                    "ogg", "opus" -> "ogg"
                    else -> extension
                }
                process(
                    listOf(
                        tool("ffmpeg").absolutePath,
                        "-nostdin",
                        "-v",
                        "error",
                        "-threads",
                        "1",
                        "-i",
                        source.absolutePath,
                        "-map",
                        "0:a:0",
                        "-vn",
                        "-c:a",
                        "copy",
                        "-f",
                        muxer,
                        "-y",
                        temporary.absolutePath
                    )
                )
            }
            check(temporary.length() > 0L) { "文件没有可提取的音轨" }
            return publish(
                temporary,
                directory,
                "${source.nameWithoutExtension}-音频",
                if (orbFileKind(source.name) == "audio") source.extension else extension
            )
        } finally {
            // After a successful publish the file has already been moved, so this delete only
            // cleans up after a failure.
            temporary.delete()
        }
    }

    fun publish(temporary: File, directory: File, stem: String, extension: String): File {
        // Replaces path and control characters with underscores, for example "a/b:c" becomes
        // "a_b_c", then trims and shortens the name to 100 characters.
        val safeName = stem.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").trim().take(100).ifBlank { "内容" }
        // Try the plain name first, then names with a short random suffix.
        repeat(20) { index ->
            val suffix = if (index == 0) "" else "-${UUID.randomUUID().toString().take(6)}"
            val destination = File(directory, "$safeName$suffix.$extension")
            try {
                // Without REPLACE_EXISTING the move fails on a taken name, so an existing file is
                // never overwritten; other I/O errors are passed to the caller.
                Files.move(temporary.toPath(), destination.toPath())
                return destination
            } catch (_: FileAlreadyExistsException) {
            }
        }
        // Reached only after the plain name and 19 suffixed names are all taken.
        error("保存位置正忙，请重试")
    }

    override fun close() = dispatcher.close()

    private fun createDaemonThread(runnable: Runnable): Thread =
        Thread(runnable, "shiqu-local-media").apply {
            // A daemon thread does not keep the JVM alive when the program exits.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }

    // Kills child processes deepest-first before the process itself.
    private fun destroyTree(process: Process) {
        if (!process.isAlive) return
        // Listing descendants may throw on some platforms; in that case only the parent process is
        // killed.
        runCatching { process.descendants().toList() }.getOrDefault(emptyList())
            .asReversed()
            .forEach { descendant -> runCatching { descendant.destroyForcibly() } }
        process.destroyForcibly()
    }

    private fun parseFrameRate(value: String): Double {
        val parts = value.split('/')
        val numerator = parts.firstOrNull()?.toDoubleOrNull() ?: 0.0
        val denominator = if (parts.size == 2) parts[1].toDoubleOrNull() ?: 0.0 else 1.0
        // For example, "30000/1001" gives about 29.97 and "25" gives 25.0, while "0/0", text that
        // is not a number, or rates above 1000 give 0.0.
        return if (denominator > 0.0) (numerator / denominator).takeIf { it.isFinite() && it in 0.0..1_000.0 } ?: 0.0 else 0.0
    }
}
