/*
 * Reruns an operation through a TaskQueue until it succeeds. A caller's classifier decides for
 * each failure whether to stop, retry after a delay, or switch mode once. Cancellation is never
 * retried.
 */
package com.talnoro.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

class TaskAttempts(private val queue: TaskQueue) {
    enum class Failure { STOP, RETRY, CHANGE_MODE }

    suspend fun run(
        retries: Int,
        classify: (Exception) -> Failure,
        beforeRetry: (Int, Exception) -> Unit = { _, _ -> },
        waitMillis: (Int) -> Long = { 1200L * it },
        operation: suspend () -> Unit
    ) {
        var attempt = 0
        var modeChanges = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            try {
                queue.run(operation)
                return
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // If the coroutine was cancelled while the operation failed, cancellation wins
                // over classification.
                currentCoroutineContext().ensureActive()
                when (classify(error)) {
                    Failure.STOP -> throw error
                    Failure.CHANGE_MODE -> {
                        // The first mode change loops again at once, without a delay and without
                        // counting toward retries. A second one throws.
                        modeChanges += 1
                        if (modeChanges > 1) throw error
                    }
                    Failure.RETRY -> {
                        attempt += 1
                        // Retries are clamped to 0..10. With retries = 2 and the default wait, the
                        // delays are 1200 ms and then 2400 ms, and the third failure is thrown.
                        if (attempt > retries.coerceIn(0, 10)) throw error
                        beforeRetry(attempt, error)
                        delay(waitMillis(attempt).coerceAtLeast(0L))
                    }
                }
            }
        }
    }
}
