/*
 * Runs suspend blocks in arrival order, with at most capacity() running at once. Each caller
 * queues a token and loops until its token is at the head and a slot is free, waiting on revision
 * between checks. The finally step frees the slot or drops the queued token, then bumps revision
 * so other waiters check again.
 */
package com.talnoro.core

import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class TaskQueue(private val capacity: () -> Int) {
    private val lock = Any()
    private val waiting = ArrayDeque<Any>()
    internal val revision = MutableStateFlow(0L)
    private var running = 0

    val activeCount: Int get() = synchronized(lock) { running }
    val waitingCount: Int get() = synchronized(lock) { waiting.size }

    suspend fun <T> run(block: suspend () -> T): T {
        val token = Any()
        var acquired = false
        synchronized(lock) {
            waiting.addLast(token)
            revision.value++
        }
        try {
            while (true) {
                coroutineContext.ensureActive()
                val observed = synchronized(lock) {
                    // A capacity() of zero or less still counts as one. Only the head token may
                    // start, so a later caller never overtakes an earlier one.
                    if (waiting.firstOrNull() === token && running < capacity().coerceAtLeast(1)) {
                        waiting.removeFirst()
                        running += 1
                        acquired = true
                        revision.value += 1
                    }
                    // The revision is read under the lock, so any change made after unlocking ends
                    // the wait at once.
                    revision.value
                }
                if (acquired) break
                // Wait for the queue to change, checking again at least every 100 ms.
                withTimeoutOrNull(100) {
                    revision.first { it != observed }
                }
            }
            // A cancellation here still reaches finally with acquired set, which gives the slot
            // back.
            coroutineContext.ensureActive()
            return block()
        } finally {
            synchronized(lock) {
                if (acquired) running -= 1 else waiting.remove(token)
                revision.value++
            }
        }
    }
}
