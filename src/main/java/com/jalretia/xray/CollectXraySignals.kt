package com.jalretia.xray

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun collectXraySignals(
    activeUpdateJob: MutableState<Job?>,
    lastWGTrafficAt: MutableState<Long>,
    promotedFromStatsOnce: MutableState<Boolean>,
    isRunning: MutableState<Boolean>,
    periodicJob: MutableState<Job?>,
    tailAccessJob: MutableState<Job?>,
    tailErrorJob: MutableState<Job?>,
    status: MutableState<XrayStatus>,
    context: Context
) {
    // Consecutive equal signals are dropped, and a newer signal cancels a still-running
    // onXrayStatusChanged, so that handler must cope with being cancelled partway through.
    XraySignals.events.distinctUntilChanged().collectLatest {
            onXrayStatusChanged(
                it,
                activeUpdateJob,
                lastWGTrafficAt,
                promotedFromStatsOnce,
                isRunning,
                periodicJob,
                tailAccessJob,
                tailErrorJob,
                status,
                context
            )
        }
}
