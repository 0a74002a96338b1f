/*
 * Keeps a fixed set of reusable external worker processes, one per Slot, and lends each slot to
 * one caller at a time. lease takes a free slot from a fair queue, preferring one last used for
 * the same URL or host and letting waiting foreground callers go first, then wraps it in a Lease.
 * Lease.execute sends one JSON request line to the slot's process and relays its JSON event lines
 * until a "done" event arrives. A slot's process starts lazily on first use and is stopped on
 * failure, on discard, on pool close, or by releaseIdle after idling too long. All timings come
 * from clock and are compared in nanoseconds.
 */
package com.eldeza.app.orb

import com.eldeza.app.AppContext
import com.eldeza.app.data.network.SourceProtection
import java.io.File
import java.net.URI
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * The clock must count nanoseconds, because idleMillis, the grace period and the timeouts are all
 * multiplied by 1_000_000 before being compared with its values.
 */
class OrbWorkerPool(
    private val program: File,
    size: Int = 2,
    private val idleMillis: Long = 60_000L,
    private val commandFactory: ((String) -> List<String>)? = null,
    private val clock: () -> Long = System::nanoTime,
) : AutoCloseable {
    /**
     * Holds only the free slots, in fair order; its capacity equals size, so re-offering a
     * returned slot cannot fail while each slot is in the queue at most once.
     */
    private val available = ArrayBlockingQueue<Slot>(size, true)
    private val slots = List(size) { Slot("slot-$it").also { slot ->
        slot.lastUsed = clock()
        available.add(slot)
    } }
    @Volatile private var closed = false

    /**
     * Counts foreground callers currently inside lease; while it is above zero, background callers
     * do not take slots.
     */
    private val foregroundWaiters = AtomicInteger()
    private val acquisitionLock = Any()

    /**
     * Polls every 15 ms until a slot is free. For example, a background call whose promote returns
     * false waits while one foreground waiter is counted, and takes a slot once that count returns
     * to zero. promote is asked again on each turn, so a background caller can become foreground.
     */
    fun lease(
        url: String, cancelled: () -> Boolean,
        foreground: Boolean = true,
        promote: () -> Boolean = { false },
    ): Lease {
        SourceProtection.current.check(url)
        var slot: Slot? = null
        var foregroundWaiting = false
        val host = runCatching { URI(url).host.orEmpty() }.getOrDefault("")
        try {
            while (slot == null) {
                // Checked before each attempt, so closing the pool or cancelling ends the wait
                // with InterruptedException.
                if (closed || cancelled()) throw InterruptedException("已停止")
                synchronized(acquisitionLock) {
                    if (!foregroundWaiting && (foreground || promote())) {
                        foregroundWaiting = true
                        foregroundWaiters.incrementAndGet()
                    }
                    if (foregroundWaiting || foregroundWaiters.get() == 0) {
                        // Reusing the slot that last served the same URL, or else the same host,
                        // keeps that process's earlier state in use; if another thread removed it
                        // meanwhile, poll takes any free slot.
                        val preferred = available.firstOrNull { it.lastUrl == url }
                            ?: available.firstOrNull { it.lastHost == host }
                        slot = preferred?.takeIf { available.remove(it) } ?: available.poll()
                    }
                }
                if (slot == null) Thread.sleep(15)
            }
            val ready = checkNotNull(slot)
            ready.lastUrl = url
            ready.lastHost = host
            return Lease(ready)
        } finally {
            // Done in finally so a cancelled or failing foreground waiter never leaves the count
            // raised and blocks background callers.
            if (foregroundWaiting) synchronized(acquisitionLock) { foregroundWaiters.decrementAndGet() }
        }
    }

    fun execute(request: JSONObject, cancelled: () -> Boolean, event: (JSONObject) -> Unit) {
        val url = request.optString("url")
        // use closes the lease, which returns the slot to the pool even when execute throws.
        lease(url, cancelled).use { it.execute(request, cancelled, event = event) }
    }

    /**
     * Marks a process that ended its output without sending "done"; Lease.execute may retry only
     * this case.
     */
    private class WorkerExited : IllegalStateException("获取组件意外退出")

    private fun runWorker(
        slot: Slot,
        request: JSONObject,
        cancelled: () -> Boolean,
        cancelGraceMillis: Long,
        event: (JSONObject) -> Unit,
    ) {
        try {
        // A process is started only when the slot has no live one; commandFactory, when given,
        // builds the command from the slot id instead of the bundled executable.
        if (slot.process?.isAlive != true) {
            val worker = File(program, "worker/Acquire.exe")
            require(commandFactory != null || worker.isFile) { "获取组件缺失，请使用完整软件" }
            val command = commandFactory?.invoke(slot.id) ?: listOf(
                worker.absolutePath, "--serve", "--slot", slot.id,
            )
            val builder = ProcessBuilder(command)
            builder.environment()["SHIQU_CONNECTION_LIMIT"] = "4"
            com.eldeza.app.data.network.HttpClients.standIn?.let { builder.environment()["YUNX_STANDIN"] = it.toString() }
            val process = builder.start()
            slot.process = process
            slot.input = Output(process)
            slot.output = process.outputStream.bufferedWriter()
            // Only the number of stderr bytes is kept, for the diagnostics file written on
            // failure.
            Thread({ drainDiagnostics(process, slot) }, "acquire-diagnostics")
                .apply { isDaemon = true }
                .start()
        }
        val id = request.getString("requestId")
        val payload = request.toString()
        val writeFailure = AtomicReference<Exception?>()
        val output = checkNotNull(slot.output)
        // The request is written on its own thread so a blocked pipe write cannot stall the read
        // loop; any write error is stored and rethrown by the loop.
        val sender = Thread({
            try {
                output.write(payload)
                output.newLine()
                output.flush()
            } catch (error: Exception) {
                writeFailure.set(error)
            }
        }, "acquire-input")
            .apply { isDaemon = true; start() }
        // Kept on the slot so the "done" branch and Slot.close can wait for this writer.
        slot.sending = sender
        val started = clock()
        var lastActivity = started
        var cancelledAt = 0L
        val phases = linkedSetOf<String>()
        var firstPhaseReceived = false
        var invalidOutput = false
        val terminalEvents = setOf(
            "status", "stage", "resolved", "metadata", "complete", "error", "cancelled",
        )
        var progressPosition = -1L
        while (true) {
            if (closed) throw InterruptedException("已停止")
            val now = clock()
            if (cancelled() && cancelledAt == 0L) cancelledAt = now
            // Example: with the default 2000 ms grace, the loop throws once more than
            // 2_000_000_000 ns have passed since cancellation was first seen; events still read in
            // that time are not forwarded.
            if (cancelledAt > 0 && now - cancelledAt > cancelGraceMillis * 1_000_000)
                throw InterruptedException("已停止")
            // The 240 s limit counts from the last activity, or from the start while no "resolved"
            // event has arrived.
            if (now - lastActivity > 240_000 * 1_000_000L ||
                (!firstPhaseReceived && now - started > 240_000 * 1_000_000L)
            ) throw IllegalStateException("来源响应超时，请稍后重试")
            writeFailure.get()?.let { throw it }
            val current = checkNotNull(slot.input)
            // The short poll keeps cancellation, timeouts and write failures checked about every
            // 15 ms.
            val line = current.lines.poll(15, java.util.concurrent.TimeUnit.MILLISECONDS)
            if (line == null) {
                current.failure?.let { throw it }
                // The stream has ended and every queued line is consumed; the loop keeps waiting
                // while the writer thread is alive, then reports a write failure, earlier invalid
                // output, or WorkerExited.
                if (current.ended && current.lines.isEmpty()) {
                    if (slot.sending?.isAlive == true) continue
                    writeFailure.get()?.let { throw it }
                    if (invalidOutput) throw IllegalStateException("获取组件输出无效")
                    throw WorkerExited()
                }
                continue
            }
            // 无法解析或属于其他请求的输出记为无效并跳过。
            val value = runCatching { JSONObject(line) }.getOrNull() ?: run {
                invalidOutput = true
                continue
            }
            if (value.optString("requestId") != id) {
                invalidOutput = true
                continue
            }
            val type = value.optString("event")
            // Unknown event types mark the output invalid but are still passed to event below.
            if (type !in terminalEvents && type != "progress" && type != "done") invalidOutput = true
            if (type == "resolved") firstPhaseReceived = true
            // phases.add is true only on the first event of each type, so a repeated "status" does
            // not extend the deadline.
            if (type in terminalEvents && phases.add(type)) lastActivity = clock()
            if (type == "progress" && firstPhaseReceived) {
                // Only progress that moves forward counts as activity; "done" values 10, 10, 5, 20
                // refresh the deadline at 10 and at 20.
                val location = value.optLong("done", -1)
                if (location > progressPosition) {
                    progressPosition = location
                    lastActivity = clock()
                }
            }
            if (type == "done") {
                // The request is finished, but the writer must have ended before the slot can take
                // another request; this wait is bounded by 240 s from the start.
                while (slot.sending?.isAlive == true) {
                    if (closed || cancelled()) throw InterruptedException("已停止")
                    if (clock() - started > 240_000 * 1_000_000L)
                        throw IllegalStateException("来源响应超时，请稍后重试")
                    slot.sending?.join(15)
                }
                writeFailure.get()?.let { throw it }
                return
            }
            // After cancellation events are dropped; error messages are also passed to
            // SourceProtection with the request's URL.
            if (!cancelled()) {
                if (value.optString("event") == "error")
                    SourceProtection.current.observeMessage(
                        request.optString("url"), value.optString("message"),
                    )
                event(value)
            }
        }
        } catch (error: Exception) {
            // Failure to write this file is ignored so the original error is the one rethrown.
            runCatching {
                File(AppContext.dataDir, "worker-diagnostics-${slot.id}.json")
                    .apply { parentFile?.mkdirs() }
                    .writeText(
                        JSONObject()
                            .put("errorType", error.javaClass.simpleName)
                            .put("stderrBytes", slot.diagnosticBytes.get())
                            .put("time", System.currentTimeMillis())
                            .toString()
                    )
            }
            // Closing the slot stops its process, so the next request on this slot starts a fresh
            // one.
            slot.close()
            throw error
        }
    }

    /**
     * Only free slots with a live process idle at least idleMillis are stopped, e.g. one unused
     * for 61 s with the default 60_000. Removing the slot from the queue first keeps lease from
     * taking it while it closes; it goes back without a process.
     */
    fun releaseIdle() {
        if (closed) return
        val now = clock()
        available.toList().forEach { slot ->
            if (slot.process?.isAlive == true && now - slot.lastUsed >= idleMillis * 1_000_000 &&
                available.remove(slot)) {
                try {
                    slot.close()
                } finally {
                    slot.lastUsed = clock()
                    if (!closed) available.offer(slot)
                }
            }
        }
    }

    override fun close() {
        // Set before closing slots so returning leases and releaseIdle stop re-offering slots and
        // waiting lease calls throw.
        closed = true
        slots.forEach { runCatching { it.close() } }
    }

    /**
     * Its flags are guarded by the Lease's own monitor; returned makes sure the slot goes back to
     * the pool at most once.
     */
    inner class Lease(private val own: Slot) : AutoCloseable {
        private var returned = false
        private var using = false
        private var closing = false
        private var discardProcess = false
        private val returnedActions = mutableListOf<() -> Unit>()

        /**
         * Runs the action at once if the slot is already returned, otherwise when it is returned;
         * exceptions from actions are ignored.
         */
        fun onRelease(action: () -> Unit) {
            synchronized(this) {
                if (returned) action() else returnedActions += action
            }
        }

        val slotId: String
            get() = own.id

        fun execute(
            request: JSONObject,
            cancelled: () -> Boolean,
            cancelGraceMillis: Long = 2_000,
            event: (JSONObject) -> Unit,
        ) {
            SourceProtection.current.check(request.optString("url"))
            synchronized(this) {
                // Allows one execute at a time and none after close or discard.
                check(!closing && !returned && !using) { "准备会话已释放" }
                using = true
            }
            var result = false
            // Closing the lease during a run makes this true, so runWorker stops after the grace
            // period.
            val cancelOrClosed = {
                cancelled() || synchronized(this) { closing }
            }
            var retried = false
            try {
                while (true) {
                    try {
                        this@OrbWorkerPool.runWorker(
                            own,
                            request,
                            cancelOrClosed,
                            cancelGraceMillis,
                        ) { payload ->
                            val type = payload.optString("event")
                            // result records that a meaningful event already reached the caller,
                            // which rules out a retry that would repeat events.
                            if (type in setOf("resolved", "metadata", "error", "complete", "cancelled") ||
                                type == "progress" && payload.optLong("done") > 0
                            ) result = true
                            event(payload)
                        }
                        break
                    } catch (error: WorkerExited) {
                        // 解析请求尚未收到有效事件时，组件意外退出可重试一次。
                        if (!retried && request.optString("action") == "resolve" &&
                            !result && !this@OrbWorkerPool.closed && !cancelOrClosed()
                        ) {
                            // runWorker already closed the slot, so the next pass starts a new
                            // process.
                            retried = true
                        } else throw error
                    }
                }
            } finally {
                // If close or discard happened during the run, returning the slot was deferred to
                // here.
                synchronized(this) {
                    using = false
                    if (closing) {
                        if (discardProcess) own.close()
                        returnToPool()
                    }
                }
            }
        }

        /**
         * Called with the Lease monitor held; release actions run before the slot is offered back,
         * and lastUsed restarts the idle timer.
         */
        private fun returnToPool() {
            if (returned) return
            returned = true
            returnedActions.forEach { runCatching { it() } }
            returnedActions.clear()
            own.lastUsed = clock()
            if (!closed) available.offer(own)
        }

        override fun close() {
            synchronized(this) {
                closing = true
                if (!using) returnToPool()
            }
        }

        /**
         * Stopping the process can take about a second, so it runs on the common pool. Setting
         * using keeps close from returning the slot before the process is gone; if execute is
         * running, its finally closes the process and returns the slot instead.
         */
        fun discard() {
            synchronized(this) {
                if (returned) return
                closing = true
                discardProcess = true
                if (using) return
                using = true
            }
            ForkJoinPool.commonPool().execute {
                try { own.close() } finally {
                    synchronized(this) { using = false; returnToPool() }
                }
            }
        }
    }

    /**
     * Slot fields are changed by the lease holder, releaseIdle and close.
     */
    class Slot(val id: String) {
        var process: Process? = null
        var input: Output? = null
        var output: java.io.BufferedWriter? = null
        var sending: Thread? = null
        var lastUrl = ""
        var lastHost = ""
        var lastUsed = 0L
        val diagnosticBytes = AtomicLong()

        @Synchronized
        fun close() {
            process?.let { current ->
                val descendants = runCatching {
                    current.descendants().toList()
                }.getOrDefault(emptyList())
                val writer = output
                val sender = sending
                // A shutdown line is sent only when no writer thread is busy, so two writes cannot
                // interleave on the pipe.
                val shutdown = if (sender?.isAlive != true && current.isAlive) {
                    Thread({
                        runCatching {
                            writer?.write(
                                """{"action":"shutdown","requestId":"shutdown"}"""
                            )
                            writer?.newLine()
                            writer?.flush()
                        }
                    }, "acquire-shutdown").apply { isDaemon = true; start() }
                } else null
                // The process gets 700 ms to exit after the shutdown line; then descendants are
                // force-killed, the process is asked to stop, and after another 300 ms it is
                // force-killed.
                val stopped = runCatching {
                    current.waitFor(700, java.util.concurrent.TimeUnit.MILLISECONDS)
                }.getOrDefault(false)
                if (!stopped) {
                    descendants.asReversed().forEach { runCatching { it.destroyForcibly() } }
                    current.destroy()
                    val afterDestroy = runCatching {
                        current.waitFor(300, java.util.concurrent.TimeUnit.MILLISECONDS)
                    }.getOrDefault(false)
                    if (!afterDestroy) {
                        current.destroyForcibly()
                    }
                }
                descendants.filter { it.isAlive }.asReversed().forEach {
                    runCatching { it.destroyForcibly() }
                }
                runCatching { sending?.join(100) }
                runCatching { shutdown?.join(100) }
                runCatching { current.outputStream.close() }
            }
            // Closing the reader and clearing every field lets runWorker see no live process and
            // start a new one.
            input?.close()
            process = null
            input = null
            output = null
            sending = null
        }
    }

    /**
     * Reads stdout on a daemon thread into lines split on '\n'. The queue holds 32 lines, so a
     * slow consumer makes the reader wait, rechecking stopped every 50 ms.
     */
    class Output(private val process: Process) : AutoCloseable {
        val lines = ArrayBlockingQueue<String>(32)
        @Volatile var ended = false
            private set
        @Volatile var failure: Exception? = null
            private set
        private val stopped = AtomicBoolean()
        private val thread = Thread({
            try {
                process.inputStream.bufferedReader().use { reader ->
                    val current = StringBuilder()
                    while (!stopped.get()) {
                        val value = reader.read()
                        if (value < 0) {
                            // End of stream in the middle of a line is a failure rather than a
                            // last line.
                            check(current.isEmpty()) { "获取组件输出不完整" }
                            break
                        }
                        if (value == '\n'.code) {
                            val complete = current.toString()
                            current.setLength(0)
                            while (!stopped.get() &&
                                !lines.offer(complete, 50, java.util.concurrent.TimeUnit.MILLISECONDS)
                            ) Unit
                            continue
                        }
                        // A single line may hold at most 64 * 1024 characters.
                        if (current.length >= 64 * 1024) {
                            throw IllegalStateException("获取组件输出超过限制")
                        }
                        current.append(value.toChar())
                    }
                }
            } catch (error: Exception) {
                // Errors after close are not recorded, since closing the stream makes the read
                // fail on purpose.
                if (!stopped.get()) failure = error
            } finally {
                ended = true
            }
        }, "acquire-output").apply { isDaemon = true; start() }

        override fun close() {
            stopped.set(true)
            // Closing the stream unblocks a read in progress so the thread can see stopped.
            runCatching { process.inputStream.close() }
            thread.interrupt()
        }
    }

    private companion object {
        /**
         * Reads stderr until end of stream, only adding the byte counts to the slot's total.
         */
        fun drainDiagnostics(process: Process, slot: Slot) {
            process.errorStream.use { input ->
                val buffer = ByteArray(1024 * 4)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    slot.diagnosticBytes.addAndGet(read.toLong())
                }
            }
        }
    }
}
