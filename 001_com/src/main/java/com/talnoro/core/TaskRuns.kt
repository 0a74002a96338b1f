/*
 * Keeps at most one registered job per id and starts each new job only after that id's previous
 * job has finished. start refuses while a terminal entry or an unfinished ordinary run holds the
 * id. stop cancels an ordinary run and queues a control job behind it.
 */
package com.talnoro.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskRuns(private val scope: CoroutineScope) {
    private val lock = Any()
    private val entries = mutableMapOf<Long, Entry>()
    val size: Int get() = synchronized(lock) { entries.values.count { !it.control && !it.job.isCompleted } }

    fun start(id: Long, operation: suspend () -> Unit): Boolean {
        synchronized(lock) { val old = entries[id]
            // A pending control job does not block start. The new run waits for it, so calling
            // start right after stop runs after afterStopped.
            if (old != null && (old.terminal || !old.control && !old.job.isCompleted)) return false
            launchEntry(id, old, control = false, terminal = false, operation = operation)
            return true
        }
    }

    fun stop(id: Long, terminal: Boolean = false, afterStopped: suspend () -> Unit) {
        synchronized(lock) { val old = entries[id]
            if (old?.terminal == true) return
            if (old != null && !old.control) old.job.cancel()
            launchEntry(id, old, control = true, terminal = terminal, operation = afterStopped)
        }
    }

    private fun launchEntry(id: Long, old: Entry?, control: Boolean, terminal: Boolean, operation: suspend () -> Unit) {
        val ready = CompletableDeferred<Unit>()
        // ATOMIC lets the body begin even if the job is cancelled first, so the uncancellable wait
        // still runs before ensureActive skips the operation.
        val job = scope.launch(start = CoroutineStart.ATOMIC) {
            // Wait for registration and for the previous run to finish, even when cancelled.
            withContext(NonCancellable) {
                ready.await()
                old?.job?.join()
            }
            kotlin.coroutines.coroutineContext.ensureActive()
            operation()
        }
        entries[id] = Entry(job, control, terminal)
        // Only removes the entry if it still holds this job, so an older job that finishes never
        // deletes its successor.
        job.invokeOnCompletion { synchronized(lock) { if (entries[id]?.job === job) entries.remove(id) } }
        ready.complete(Unit)
    }

    private data class Entry(val job: Job, val control: Boolean, val terminal: Boolean)
}
