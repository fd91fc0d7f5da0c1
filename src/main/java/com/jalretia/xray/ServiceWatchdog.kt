/*
 * Polls isServiceRunning while isRunning is set and counts consecutive misses in downStrikes,
 * which is reset on start and on any successful check. On the second miss in a row it clears
 * isRunning, sets status to STOPPED and logs once if it was not already stopped. Then it exits.
 * Example: miss, alive, miss never reaches two.
 */
package com.jalretia.xray

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.runServiceWatchdog(
    isRunning: MutableState<Boolean>,
    downStrikes: MutableState<Int>,
    logOutput: MutableState<String>,
    appContext: Context,
    status: MutableState<XrayStatus>
) {
    if (!isRunning.value) {
        downStrikes.value = 0
        return
    }

    downStrikes.value = 0
    while (isActive && isRunning.value) {
        val alive = isServiceRunning(appContext)
        if (!alive) {
            downStrikes.value += 1
            // Two consecutive misses before the service is considered gone
            if (downStrikes.value >= 2) {
                isRunning.value = false
                if (status.value != XrayStatus.STOPPED) {
                    status.value = XrayStatus.STOPPED
                    logOutput.value = logOutput.value + "[watchdog] service not running; marking STOPPED\n"
                }
                break
            }
        } else {
            downStrikes.value = 0
        }
        // Checks more often while LISTENING, every 900 ms, and otherwise every 2500 ms.
        val delayMs = if (status.value == XrayStatus.LISTENING) 900L else 2500L
        delay(delayMs)
    }
}
