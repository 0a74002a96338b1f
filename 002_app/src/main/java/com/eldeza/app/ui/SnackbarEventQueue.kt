/*
 * Holds pending snackbar events and registered hosts in one StateFlow snapshot, changed only under
 * a lock so concurrent updates are not lost. show appends a numbered event, register makes a host
 * the last and thus active one, consume removes an event only for that active host, and eventsFor
 * exposes that host's view.
 */
package com.eldeza.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class SnackbarEventQueue {
    data class Event(
        val seq: Long,
        val message: String,
        val kind: SnackbarKind,
    )

    data class Snapshot(
        val events: List<Event> = emptyList(),
        val hosts: List<Any> = emptyList(),
    )

    private val lock = Any()
    /**
     * Pre-incremented in show, so the first event gets seq 1.
     */
    private var sequence = 0L

    internal val state = MutableStateFlow(Snapshot())

    fun show(message: String, kind: SnackbarKind) {
        synchronized(lock) {
            val value = state.value
            val events = state.value.events
            state.value = value.copy(events = events + Event(++sequence, message, kind))
        }
    }

    fun register(host: Any) {
        synchronized(lock) {
            // Filtering first keeps each host once: registering A again in [A, B] gives [B, A].
            state.value = state.value.copy(hosts = state.value.hosts.filterNot { it === host } + host)
        }
    }

    fun unregister(host: Any) {
        synchronized(lock) {
            state.value = state.value.copy(hosts = state.value.hosts.filterNot { it === host })
        }
    }

    fun consume(host: Any, sequence: Long) {
        synchronized(lock) {
            val current = state.value
            // Calls from any other host are ignored and the event stays queued.
            if (current.hosts.lastOrNull() === host) {
                state.value = current.copy(events = current.events.filterNot { it.seq == sequence })
            }
        }
    }

    // Only the most recently registered host sees the pending events.
    fun eventsFor(host: Any): Flow<List<Event>> =
        state
            .map { snapshot -> if (snapshot.hosts.lastOrNull() === host) snapshot.events else emptyList() }
            .distinctUntilChanged()
}
