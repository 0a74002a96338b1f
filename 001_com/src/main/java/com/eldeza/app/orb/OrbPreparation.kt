/*
 * Keeps at most one warm-up result per key, produced in the background and handed to the first
 * caller who claims it with the same key. start launches the producer and records the ticket as
 * current. claim detaches and promotes it. release, expire or a new key cancel an unpromoted
 * ticket, which runs its onCancel hooks and closes any produced value.
 */
package com.eldeza.app.orb

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 短期准备：start 预热，claim 取走；未命中时请求本身继续，但通过 onCancel hook 清理。 */
class OrbPreparation<T : AutoCloseable>(
    private val scope: CoroutineScope,
    private val ttlMillis: Long = 45_000,
    private val clock: () -> Long = System::nanoTime,
) {
    /**
     * Claiming clears this field, so later release or expire calls no longer reach a promoted
     * ticket.
     */
    private var current: Ticket<T>? = null
    val active: Ticket<T>? get() { expire(); return current }

    fun start(key: String, trace: OrbLatency.Trace? = null, producer: suspend (Ticket<T>) -> T?): Ticket<T> {
        // A live ticket for the same key is returned as is, so repeated start calls share one
        // producer run.
        expire(); current?.takeIf { it.key == key && !it.cancelled }?.let { return it }
        release()
        // ttlMillis is scaled to nanoseconds to match the default clock: 45_000 ms becomes
        // 45_000_000_000 ns.
        val ticket = Ticket<T>(key, clock() + ttlMillis * 1_000_000L, trace)
        current = ticket
        scope.launch {
            var failure: Throwable? = null
            // Ordinary exceptions just yield null. Cancellation and other throwables are kept and
            // rethrown only after complete, so result always gets completed.
            val value = try { if (!ticket.cancelled) producer(ticket) else null } catch (cancelled: CancellationException) { failure = cancelled; null } catch (ignored: Exception) { null } catch (fatal: Throwable) { failure = fatal; null }
            // 到点但没人松手/再次触碰：即使未被 release 打断，也由系统单向取消。
            if (!ticket.promoted && (current !== ticket || clock() >= ticket.expires)) ticket.cancel()
            if (value == null && !ticket.cancelled) ticket.trace?.mark("prepare_failed")
            // This runs after the possible cancel above, so a cancelled ticket closes the value
            // instead of storing it.
            ticket.complete(value)
            failure?.let { throw it }
        }
        return ticket
    }

    fun claim(key: String): Ticket<T>? {
        expire()
        val ticket = current?.takeIf { it.key == key && !it.cancelled }
        // On a miss, whatever ticket is held is released too.
        if (ticket == null) { release(); return null }
        current = null
        ticket.promote()
        return ticket
    }

    /**
     * Promoted tickets belong to their claimer, so they are only detached here, not cancelled.
     */
    fun release() { current?.takeUnless { it.promoted }?.cancel(); current = null }
    fun expire() { current?.takeIf { clock() >= it.expires }?.let { release() } }

    class Ticket<T : AutoCloseable> internal constructor(val key: String, expiresAt: Long, val trace: OrbLatency.Trace?) {
        @Volatile var expires = expiresAt; private set
        @Volatile var cancelled = false; private set
        @Volatile var promoted = false; private set
        val result = CompletableDeferred<T?>()
        private var value: T? = null
        private val hooks = mutableListOf<() -> Unit>()
        private val promotions = mutableListOf<() -> Unit>()

        /**
         * This can only move the deadline earlier, never later.
         */
        @Synchronized fun limitExpiry(deadline: Long) { expires = minOf(expires, deadline) }
        @Synchronized fun onPromote(hook: () -> Unit) { if (promoted) hook() else promotions += hook }
        @Synchronized internal fun promote() { promoted = true; promotions.forEach { it() }; promotions.clear() }
        @Synchronized fun onCancel(hook: () -> Unit): AutoCloseable {
            if (cancelled) hook() else hooks += hook
            return AutoCloseable { synchronized(this) { hooks -= hook } }
        }
        @Synchronized internal fun complete(next: T?) {
            if (cancelled) { next?.close(); result.complete(null) } else { value = next; if (next == null) { hooks.clear(); promotions.clear() }; result.complete(next) }
        }
        @Synchronized fun cancel() {
            if (cancelled) return
            cancelled = true
            // A copy is iterated so that a hook which unregisters itself cannot break the loop,
            // and runCatching keeps one failing hook from skipping the rest.
            hooks.toList().forEach { runCatching { it() } }
            hooks.clear()
            value?.close(); value = null
            // This has no effect if complete already finished result.
            result.complete(null)
        }
    }
}
