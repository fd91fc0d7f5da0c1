/*
 * Watches access.log for WireGuard inbound traffic when the stats api is absent. Each matching
 * line becomes a traffic timestamp and an ACTIVE signal, and the first match also triggers one
 * server-list update.
 */
package com.jalretia.xray

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * For configs without the stats api: tails access.log, and each line of a wireguard-in inbound
 * records the traffic time and signals ACTIVE; the first one runs a "first-traffic" update.
 */
fun startWGDetector(
    detectWGJob: MutableState<Job?>,
    lastWGTrafficAt: MutableState<Long>,
    prefs: SharedPreferences,
    logOutput: MutableState<String>,
    scope: CoroutineScope,
    status: MutableState<XrayStatus>,
    activeUpdateJob: MutableState<Job?>,
    updateMutex: Mutex,
    context: Context,
    serverList: SnapshotStateList<ServerInfo>,
    selectedServer: MutableState<ServerInfo?>,
    latestAppVer: MutableState<String?>,
    showUpdateDialog: MutableState<Boolean>,
    accessLog: File
) {
    // Any earlier detector is cancelled first, so at most one tail of access.log runs.
    cancelJob(detectWGJob)
    // Local to this call, so each start triggers its own single first-traffic update.
    var seen = false
    detectWGJob.value = tailFile(scope, accessLog) { line ->
        if (line.contains("wireguard-in")) {
            val now = System.currentTimeMillis()
            lastWGTrafficAt.value = now
            // Also persisted, so the screen restores this time on the next launch.
            prefs.edit().putLong("last_wg_traffic_ms", now).apply()
            XraySignals.events.tryEmit(XrayStatus.ACTIVE)
            if (!seen) {
                seen = true
                logOutput.value += "[wg] traffic seen in access.log\n"
                tryUpdateServers(
                    activeUpdateJob, logOutput, scope, updateMutex, prefs, context,
                    serverList, selectedServer, status, latestAppVer, showUpdateDialog, "first-traffic", false
                )
            }
        }
    }
}
