/*
 * Starts or stops the single coroutine that drives server-list updates while the status is ACTIVE
 * and a server is selected. Each pass reads the next refresh time from preferences. A future time
 * is waited out and then a "periodic" update is requested. A missing or past time triggers a
 * "seed" update and a 1.5 s pause. The job lives in periodicJob, so repeat calls reuse it, and
 * leaving that state cancels and clears it.
 */
package com.jalretia.xray

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

fun updatePeriodicJob(
    periodicJob: MutableState<Job?>,
    scope: CoroutineScope,
    status: MutableState<XrayStatus>,
    selectedServer: MutableState<ServerInfo?>,
    prefs: SharedPreferences,
    activeUpdateJob: MutableState<Job?>,
    logOutput: MutableState<String>,
    updateMutex: Mutex,
    appContext: Context,
    serverList: SnapshotStateList<ServerInfo>,
    latestAppVer: MutableState<String?>,
    showUpdateDialog: MutableState<Boolean>
) {
    val shouldRun = status.value == XrayStatus.ACTIVE && selectedServer.value != null
    if (shouldRun) {
        val currentJob = periodicJob.value
        // A null, finished or cancelled job fails this check, so a new loop starts only then; an
        // active one is left running, which prevents duplicate loops.
        if (currentJob?.isActive != true) {
            periodicJob.value = scope.launch {
                while (isActive && status.value == XrayStatus.ACTIVE && selectedServer.value != null) {
                    val now = System.currentTimeMillis()
                    val nextAt = prefs.getLong("server_list_next_at_ms", 0L)
                    if (nextAt > now) {
                        // Wait until the scheduled refresh time, polling once a second
                        while (isActive && System.currentTimeMillis() < nextAt && status.value == XrayStatus.ACTIVE && selectedServer.value != null) {
                            delay(1000)
                        }
                        // Rechecked after waiting because status or selection can change during
                        // the wait. For example, nextAt five seconds ahead gives about five
                        // one-second polls.
                        if (isActive && status.value == XrayStatus.ACTIVE && selectedServer.value != null) {
                            tryUpdateServers(
                                activeUpdateJob, logOutput, scope, updateMutex, prefs, appContext,
                                serverList, selectedServer, status, latestAppVer, showUpdateDialog, "periodic", false
                            )
                        }
                    } else {
                        tryUpdateServers(
                            activeUpdateJob, logOutput, scope, updateMutex, prefs, appContext,
                            serverList, selectedServer, status, latestAppVer, showUpdateDialog, "seed", false
                        )
                        // The stored time is re-read on the next pass, so while it is still not in
                        // the future the seed call repeats every 1.5 s.
                        delay(1500)
                    }
                }
            }
        }
    } else {
        periodicJob.value?.cancel()
        periodicJob.value = null
    }
}
