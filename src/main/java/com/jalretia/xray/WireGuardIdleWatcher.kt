/*
 * Checks once a second while isRunning holds, and moves status from ACTIVE to LISTENING with a log
 * line once lastWGTrafficAt is more than five minutes old.
 */
package com.jalretia.xray

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.watchWireGuardIdle(
    isRunning: MutableState<Boolean>,
    lastWGTrafficAt: MutableState<Long>,
    logOutput: MutableState<String>,
    status: MutableState<XrayStatus>
) {
    if (!isRunning.value) return

    while (isActive && isRunning.value) {
        if (status.value == XrayStatus.ACTIVE) {
            val idleMs = System.currentTimeMillis() - lastWGTrafficAt.value
            // 300000 ms. The status then leaves ACTIVE, so each demotion logs only one line.
            if (idleMs > 5 * 60 * 1000) {
                status.value = XrayStatus.LISTENING
                logOutput.value += "[wg] idle >300s; back to LISTENING\n"
            }
        }
        delay(1_000)
    }
}
