/*
 * Runs an external speech-to-text helper process on one source file and returns the text file it
 * reports. execute claims a fresh job directory under the data folder, writes a JSON request
 * there, and starts the helper. A daemon thread pumps the helper's stdout lines into a bounded
 * queue, and the coroutine polls that queue for JSON events: progress events go to the caller's
 * callback, while complete, done, error and cancelled events decide the result. A finally block
 * runs stopProcess under NonCancellable; it signals the helper through a flag file, kills it if
 * needed, and deletes the job files and, when the helper claimed it, the per-job scratch tree. The
 * directory helpers at the bottom reject symbolic links and special files on the paths they create
 * or delete.
 */
package com.eldeza.app.orb

import java.io.BufferedReader
import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * program is the root that holds the bundled helper, and data holds the job and scratch
 * directories. When commandFactory is set, it builds the command line from the request file in
 * place of the bundled executable.
 */
class OrbSpeechClient(
    private val program: File,
    private val data: File,
    private val commandFactory: ((File) -> List<String>)? = null
) {
    /**
     * Returns the validated .txt output. It throws IllegalStateException for a missing source,
     * missing helper, rejected output, reported error or nonzero exit, and CancellationException
     * when the helper reports cancelled or the caller is cancelled.
     */
    suspend fun execute(source: File, directory: File, onProgress: suspend (OrbOperation) -> Unit): File =
        withContext(Dispatchers.IO) {
            if (!orbRegularFile(source)) {
                throw IllegalStateException("原文件已移动或删除")
            }
            
            // 未提供命令工厂时必须存在内置的识别程序
            val speechExe = File(program, "speech/ShiquSpeech.exe")
            if (commandFactory == null && !speechExe.isFile) {
                throw IllegalStateException("文字识别组件缺失，请重新打开完整软件")
            }
            
            val id = UUID.randomUUID().toString()
            // The job directory is named by a fresh UUID, so claiming fails if that directory
            // already exists.
            val job = orbClaimSpeechJobDirectory(data, id)
            val cancel = File(job, "cancel.flag")
            val request = File(job, "request.json")
            
            val input = JSONObject()
                .put("id", id)
                .put("inputFile", source.absolutePath)
                .put("outputDirectory", directory.absolutePath)
                .put("outputStem", source.nameWithoutExtension.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").take(100))
                .put("dataDirectory", data.absolutePath)
                .put("programDirectory", program.absolutePath)
                .put("cancelFile", cancel.absolutePath)
            
            // The offline directory is forwarded only when the environment value is non-blank.
            System.getenv("SHIQU_SPEECH_OFFLINE")?.takeIf { it.isNotBlank() }?.let { input.put("offlineDirectory", it) }
            
            val stop = AtomicBoolean(false)
            var process: Process? = null
            var reader: BufferedReader? = null
            var thread: Thread? = null
            // scratch is set only by a scratchOwned event carrying this job's id, so cleanup
            // deletes a scratch tree only after the helper has announced it.
            var scratch = false
            var done = false
            var output: File? = null
            var problem: String? = null
            
            // 先请求取消，超时后强制结束进程，再清理临时文件与作业目录
            suspend fun stopProcess() {
                val proc = process
                if (proc?.isAlive == true) {
                    runCatching { cancel.writeText("cancel") }
                    // The deadline is 3 seconds in nanoseconds, polled every 30 ms after the
                    // cancel flag is written.
                    var deadline = System.nanoTime() + 3_000_000_000
                    while (proc.isAlive && System.nanoTime() < deadline) {
                        delay(30)
                    }
                    if (proc.isAlive) {
                        proc.destroyForcibly()
                        proc.waitFor(1, TimeUnit.SECONDS)
                    }
                }
                stop.set(true)
                // The reader and the scratch tree are touched only once the process has exited, so
                // nothing is removed while the helper may still be using it.
                if (proc?.isAlive != true) {
                    runCatching { reader?.close() }
                }
                thread?.interrupt()
                if (proc?.isAlive != true && scratch) {
                    orbClearSpeechTemporary(data, id)
                }
                request.delete()
                cancel.delete()
                File(job, "helper-errors.log").delete()
                // File.delete removes the job directory only if it is empty by this point.
                job.delete()
            }
            
            try {
                request.writeText(input.toString())
                val command = commandFactory?.invoke(request) ?: listOf(speechExe.absolutePath, request.absolutePath)
                process = ProcessBuilder(command)
                    .redirectError(File(job, "helper-errors.log"))
                    .start()
                
                val proc = process
                val streamReader = proc.inputStream.bufferedReader()
                reader = streamReader
                // Holding at most 32 lines gives back-pressure: when the queue is full the pump
                // thread waits instead of growing memory.
                val parsedLines = ArrayBlockingQueue<String>(32)
                val reading = AtomicBoolean(true)
                
                thread = Thread({
                    pumpOutputLines(stop, streamReader, parsedLines, reading)
                }, "shiqu-speech-output").apply {
                    // As a daemon thread, a read that is still blocked does not keep the JVM
                    // alive.
                    isDaemon = true
                    start()
                }
                
                // 轮询输出行并处理进度、完成、错误等事件，最多等待 30 分钟
                withTimeout(1_800_000) {
                    while (!done) {
                        ensureActive()
                        
                        val line = parsedLines.poll()
                        if (line == null) {
                            // The loop ends without done only when the pump has finished, the
                            // process is dead and the queue is drained; the check after the loop
                            // then throws.
                            if (!reading.get() && !proc.isAlive && parsedLines.isEmpty()) {
                                break
                            }
                            delay(25)
                            continue
                        }
                        
                        // Lines that are not JSON are skipped.
                        val value = runCatching { JSONObject(line) }.getOrNull() ?: continue
                        when (value.optString("event")) {
                            "progress" -> {
                                val phase = value.optString("phase")
                                if (phase == "preparing" || phase == "running") {
                                    // An explicit null, a missing value (NaN) or an out-of-range
                                    // value such as 1.5 all become null, meaning indeterminate
                                    // progress.
                                    val progress = if (value.isNull("progress")) null else value.optDouble("progress").takeIf { it.isFinite() && it in 0.0..1.0 }
                                    onProgress(OrbOperation("transcribe", phase, progress, value.optString("message").take(180)))
                                }
                            }
                            "scratchOwned" -> if (value.optString("id") == id) scratch = true
                            "complete" -> {
                                val candidate = File(value.optString("path"))
                                // The output is accepted only if it sits directly in the target
                                // directory, is not the source itself, ends in .txt, is a regular
                                // file, and its reported byte count matches its length; a missing
                                // bytes field yields -1 and fails.
                                val validOutput = candidate.parentFile.canonicalFile == directory.canonicalFile &&
                                    candidate.canonicalFile != source.canonicalFile &&
                                    candidate.extension.equals("txt", ignoreCase = true) &&
                                    orbRegularFile(candidate) &&
                                    value.optLong("bytes", -1) == candidate.length()
                                if (!validOutput) {
                                    throw IllegalStateException("文字输出位置或文件校验没有通过")
                                }
                                output = candidate
                            }
                            "done" -> done = true
                            "error" -> problem = value.optString("message").take(180).ifBlank { "文字识别未完成，请稍后重试" }
                            "cancelled" -> throw CancellationException("文字识别已取消")
                        }
                    }
                }
                
                val finalOutput = output
                // An error event wins even when done and complete were also seen.
                if (!done || problem != null || finalOutput == null) {
                    throw IllegalStateException(problem ?: "文字识别没有产生完整文字，请重试")
                }
                
                // 等待进程退出，最多 3 秒
                withTimeout(3_000) {
                    while (proc.isAlive) {
                        delay(25)
                    }
                }
                
                // The timeout above throws if the process is still alive, so exitValue here always
                // has an exit code to read.
                if (proc.exitValue() != 0) {
                    throw IllegalStateException("文字识别组件未正常结束，请重试")
                }
                
                // The pump is stopped before returning; stopProcess in the finally block then
                // finds the process already dead and only cleans up.
                stop.set(true)
                streamReader.close()
                thread?.interrupt()
                finalOutput
            } finally {
                // 无论成功或失败，都以不可取消的方式回收进程与作业文件
                withContext(NonCancellable) {
                    stopProcess()
                }
            }
        }

    // 在独立线程中逐行读取进程输出并放入队列，结束或出错时标记读取完成
    private fun pumpOutputLines(
        stop: AtomicBoolean,
        output: BufferedReader,
        lines: ArrayBlockingQueue<String>,
        reading: AtomicBoolean
    ) {
        try {
            val current = StringBuilder()
            while (!stop.get()) {
                // Characters are read one at a time, so the thread checks stop between characters.
                val next = output.read()
                if (next < 0) {
                    break
                }
                
                if (next == '\n'.code) {
                    val completed = current.toString()
                    current.setLength(0)
                    
                    // The offer is retried every 50 ms until the line is queued or stop is set, so
                    // no line is dropped while the run is live.
                    while (!stop.get()) {
                        if (lines.offer(completed, 50, TimeUnit.MILLISECONDS)) {
                            break
                        }
                    }
                } else {
                    // A line reaching 64K characters fails this check, and the catch below ends
                    // reading.
                    check(current.length < 64 * 1024)
                    current.append(next.toChar())
                }
            }
        } catch (_: Exception) {
        } finally {
            // Clearing reading lets the polling loop tell that output has ended.
            reading.set(false)
        }
    }
}

/**
 * The generation is captured up front so that progress from a superseded operation is not written
 * to the item; updates run on Main.
 */
suspend fun OrbCore.runSpeech(file: File, item: OrbItem): File {
    val operationGeneration = item.operationGeneration
    return speech.execute(file, OrbDownloadFolders.directory(content, "speech.txt")) { operation ->
        withContext(Dispatchers.Main) {
            if (item.operationGeneration == operationGeneration) {
                item.operation = operation
            }
        }
    }
}

/**
 * Returns true when the scratch tree is removed or absent, and false on any failure, including a
 * failed require or check.
 */
internal fun orbClearSpeechTemporary(data: File, id: String): Boolean = runCatching {
    // Only the canonical UUID form is accepted, so id cannot contain separators or dot segments.
    require(UUID.fromString(id).toString() == id)
    val root = File(data, "speech/tmp").absoluteFile.toPath().normalize()
        .resolve(id)
    // root must be a direct child of speech/tmp and, once resolved, must stay inside the canonical
    // data directory.
    require(root.parent == File(data, "speech/tmp").absoluteFile.toPath().normalize() &&
        root.toFile().canonicalFile.toPath().startsWith(data.canonicalFile.toPath()))
    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return@runCatching true
    var ancestor: Path? = root
    val dataPath = data.absoluteFile.toPath().normalize()
    // Each existing ancestor from root up to data must be neither a link nor a special file.
    while (ancestor != null && ancestor.startsWith(dataPath)) {
        if (Files.exists(ancestor, LinkOption.NOFOLLOW_LINKS)) {
            val attributes = Files.readAttributes(
                ancestor, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS
            )
            check(!attributes.isOther && !attributes.isSymbolicLink && !Files.isSymbolicLink(ancestor))
        }
        ancestor = ancestor.parent
    }
    val paths = mutableListOf<Path>()
    // walkFileTree does not follow links by default; it collects paths with each directory ahead
    // of its contents and validates all of them before anything is deleted.
    Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
        private fun validate(path: Path, attributes: BasicFileAttributes) {
            check(path.startsWith(root) && !attributes.isOther &&
                !attributes.isSymbolicLink && !Files.isSymbolicLink(path))
            paths.add(path)
        }

        override fun preVisitDirectory(
            directory: Path,
            attributes: BasicFileAttributes
        ): FileVisitResult {
            validate(directory, attributes)
            return FileVisitResult.CONTINUE
        }

        override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
            validate(file, attributes)
            return FileVisitResult.CONTINUE
        }
    })
    // Deleting in reverse removes children before their directories. One bad entry aborts the
    // walk, so nothing is deleted.
    paths.asReversed().forEach(Files::deleteIfExists)
    true
}.getOrDefault(false)

/**
 * Creates speech and jobs as needed, accepting existing ones, then the UUID directory, which must
 * be new because createDirectory throws if it exists.
 */
internal fun orbClaimSpeechJobDirectory(data: File, id: String): File {
    require(UUID.fromString(id).toString() == id)
    var current = data.absoluteFile.toPath().normalize()
    requireSafeDirectory(current)
    listOf("speech", "jobs").forEach { name ->
        current = current.resolve(name)
        try {
            Files.createDirectory(current)
        } catch (_: FileAlreadyExistsException) {
            // Existing directories are checked without following links below.
        }
        requireSafeDirectory(current)
    }
    current = current.resolve(id)
    Files.createDirectory(current)
    requireSafeDirectory(current)
    return current.toFile()
}

/**
 * Walks from path up to the filesystem root and throws IllegalStateException unless every level is
 * a plain directory and not a link.
 */
private fun requireSafeDirectory(path: Path) {
    var current: Path? = path
    while (current != null) {
        val attributes = Files.readAttributes(
            current, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS
        )
        check(attributes.isDirectory && !attributes.isOther &&
            !attributes.isSymbolicLink && !Files.isSymbolicLink(current)) {
            "文字识别目录不是安全的本地文件夹"
        }
        current = current.parent
    }
}
