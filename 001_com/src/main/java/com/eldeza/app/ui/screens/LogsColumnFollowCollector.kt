/*
 * Collects Boolean pairs from a flow into the follow MutableState that the caller passes in.
 */
package com.eldeza.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 同步"自动跟随"开关：仅当第一个值为 true 时，把跟随状态设为第二个值取反。
 */
internal class LogsColumnFollowCollector(
    private val followState: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (anim, atEnd) = value
        if (anim) {
            // For example, (true, true) sets follow to false and (true, false) sets it to true; a
            // pair with false first leaves it unchanged.
            followState.value = !atEnd
        }
    }
}
