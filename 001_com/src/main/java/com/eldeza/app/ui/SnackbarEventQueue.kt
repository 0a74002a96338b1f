/*
 * Keeps a first-in, first-out queue of snackbar messages and a stack of hosts in one immutable
 * snapshot inside a StateFlow. show appends sequence-numbered events and register pushes a host on
 * top. Only the top host gets the head event from eventsFor, and it calls consume with that
 * event's seq to advance the queue.
 */
package com.eldeza.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class SnackbarEventQueue {
    data class Event(val seq: Long, val message: String)

    data class Snapshot(
        val events: List<Event> = emptyList(),
        val hosts: List<Any> = emptyList(),
    )

    /**
     * Every write holds this lock, so each read-copy-write of the snapshot finishes before another
     * thread starts one.
     */
    private val lock = Any()
    internal val state = MutableStateFlow(Snapshot())
    private var sequence = 0L

    fun show(message: String) {
        synchronized(lock) {
            val current = state.value
            state.value = current.copy(
                events = current.events + Event(seq = ++sequence, message = message),
            )
        }
    }

    fun register(host: Any) {
        synchronized(lock) {
            val current = state.value
            // Removing by identity first means that registering the same host again moves it to
            // the top without adding a duplicate.
            val hosts = current.hosts.filterNot { it === host } + host
            state.value = current.copy(hosts = hosts)
        }
    }

    fun unregister(host: Any) {
        synchronized(lock) {
            val current = state.value
            state.value = current.copy(hosts = current.hosts.filterNot { it === host })
        }
    }

    /**
     * Drops the head only when the caller is the top host and the seq matches, so a stale or
     * repeated call changes nothing.
     */
    fun consume(host: Any, sequence: Long) {
        synchronized(lock) {
            val current = state.value
            val active = current.hosts.lastOrNull() === host
            val head = current.events.firstOrNull()
            if (active && head?.seq == sequence) {
                state.value = current.copy(events = current.events.drop(1))
            }
        }
    }

    // Only the most recently registered host sees the head event; all others get null.
    fun eventsFor(host: Any): Flow<Event?> {
        val source = state
        return object : Flow<Event?> {
            override suspend fun collect(collector: FlowCollector<Event?>) {
                source.collect { current ->
                    collector.emit(
                        if (current.hosts.lastOrNull() === host) current.events.firstOrNull() else null,
                    )
                }
            }
        }.distinctUntilChanged()
    }
}
