/*
 * Runs a ping loop on a MainViewModel, writing each result into the view model's log, history and
 * running-flag state.
 */
package com.pririnix.sentinel.ui

import com.pririnix.sentinel.engine.wan.WanMonitorEngine
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Pings the target once per second, up to 60 times, while the coroutine stays active.
internal suspend fun MainViewModel.runPingTool(target: String) {
    val maxSeq = 60
    for (seq in 1..maxSeq) {
        if (!currentCoroutineContext().isActive) break
        // A negative result means no reply, and any non-negative value is the reply time in
        // milliseconds.
        val ms = WanMonitorEngine.pingOnce(target, 1)
        val line = if (ms >= 0) "seq=$seq  reply from $target  time=$ms ms" else "seq=$seq  Request timed out (100% loss)"
        // The newest line goes first, and only the latest 40 lines are kept.
        _pingToolLog.value = (listOf(line) + _pingToolLog.value).take(40)
        // The history keeps the last 30 results, including negative ones.
        _pingToolHistory.value = (_pingToolHistory.value + ms).takeLast(30)
        delay(1000)
    }
    _pingRunning.value = false
}
