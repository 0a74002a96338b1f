/*
 * Waits 50 ms and then sets the suppression flag back to false, so close requests are no longer
 * suppressed.
 */
package com.eldeza.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 延迟 50 毫秒后重置 suppressCloseRequest 为 false。 */
internal suspend fun resetSuppressCloseRequest(
    suppressCloseRequest: MutableState<Boolean>
) {
    delay(50)
    suppressCloseRequest.value = false
}
