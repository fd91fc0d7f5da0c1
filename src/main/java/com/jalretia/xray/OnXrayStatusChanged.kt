/*
 * Maps an incoming Xray status onto the shared UI status. STOPPED cancels the periodic, update and
 * log-tail jobs. ACTIVE is applied only when promotion is justified, and other statuses can only
 * lift a STOPPED state to LISTENING.
 */
package com.jalretia.xray

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal fun onXrayStatusChanged(
    status: XrayStatus,
    activeUpdateJob: MutableState<Job?>,
    lastWGTrafficAt: MutableState<Long>,
    promotedFromStatsOnce: MutableState<Boolean>,
    isRunning: MutableState<Boolean>,
    periodicJob: MutableState<Job?>,
    tailAccessJob: MutableState<Job?>,
    tailErrorJob: MutableState<Job?>,
    statusState: MutableState<XrayStatus>,
    context: Context
) {
    when (status) {
        XrayStatus.STOPPED -> {
            cancelJob(periodicJob)
            // The update job is cancelled and then cleared, so the slot holds no finished job
            // afterwards.
            activeUpdateJob.value?.cancel(); activeUpdateJob.value = null
            cancelJob(tailAccessJob); cancelJob(tailErrorJob)
            statusState.value = XrayStatus.STOPPED
        }
        XrayStatus.ACTIVE -> {
            val now = System.currentTimeMillis()
            // A value of zero means no traffic has been recorded. At now = 100000, traffic
            // recorded at 75000 is 25000 ms old and counts as recent, while traffic at 65000 is
            // 35000 ms old and does not.
            val hasRecentTraffic = (lastWGTrafficAt.value != 0L) && (now - lastWGTrafficAt.value <= 30_000L)
            val promote = promotedFromStatsOnce.value || hasRecentTraffic
            // An ACTIVE report alone never promotes; otherwise the current status is left
            // unchanged.
            if (isRunning.value && isServiceRunning(context) && promote) {
                statusState.value = XrayStatus.ACTIVE
            }
        }
        else -> {
            // A stopped status becomes LISTENING once the service is found running again.
            if (statusState.value == XrayStatus.STOPPED && isRunning.value && isServiceRunning(context)) {
                statusState.value = XrayStatus.LISTENING
            }
        }
    }
}
