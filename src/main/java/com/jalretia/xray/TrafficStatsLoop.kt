/*
 * Polls the local Xray stats API every 2 s for WireGuard inbound counters, publishing rx/tx totals
 * and showing the traffic badge once any counter is nonzero. Counter growth after a 1.8 s grace
 * period records the traffic time. The first such growth promotes status to ACTIVE and starts a
 * "first-traffic" server update. The client is started before polling and stopped in the finally
 * block.
 */
package com.jalretia.xray

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

internal suspend fun CoroutineScope.trafficStatsLoop(
    prefs: SharedPreferences,
    isRunning: MutableState<Boolean>,
    showTrafficBadge: MutableState<Boolean>,
    rxBytes: MutableState<Long>,
    txBytes: MutableState<Long>,
    lastWGTrafficAt: MutableState<Long>,
    logOutput: MutableState<String>,
    detectWGJob: MutableState<Job?>,
    status: MutableState<XrayStatus>,
    activeUpdateJob: MutableState<Job?>,
    scope: CoroutineScope,
    updateMutex: Mutex,
    context: Context,
    serverList: SnapshotStateList<ServerInfo>,
    selectedServer: MutableState<ServerInfo?>,
    latestAppVer: MutableState<String?>,
    showUpdateDialog: MutableState<Boolean>
) {
    val enabledByApp = prefs.getBoolean("pref_api_enabled_by_app", false)
    // Stats are read only when the API was enabled by the app and the running flag is set. A port
    // of -1 (the default) or below means none is configured.
    if (!isRunning.value || !enabledByApp) { showTrafficBadge.value = false; return }
    val port = prefs.getInt("pref_api_port", -1)
    if (port <= 0) { showTrafficBadge.value = false; return }

    val client = XrayStatsClient("127.0.0.1", port)
    try {
        withContext(Dispatchers.IO) { startXrayClient(client) }
        // The badge stays hidden until a read returns a nonzero counter.
        showTrafficBadge.value = false

        val names = listOf(
            "inbound>>>wireguard-in4>>>traffic>>>downlink",
            "inbound>>>wireguard-in6>>>traffic>>>downlink",
            "inbound>>>wireguard-in4>>>traffic>>>uplink",
            "inbound>>>wireguard-in6>>>traffic>>>uplink",
        )

        // Counter growth seen within 1800 ms of connecting is ignored. For example, a start at t
        // and growth at t+1000 is not treated as traffic.
        val GRACE_MS = 1800L
        var graceUntil = System.currentTimeMillis() + GRACE_MS
        // A value of -1 marks that no previous sample exists, so the first delta is 0.
        var lastRx = -1L; var lastTx = -1L
        var promotedOnce = false
        var detectedOnce = false

        while (isActive && isRunning.value) {
            val (rx, tx) = withContext(Dispatchers.IO) { readStatPairs(names, client) }
            // The first completed read cancels detectWGJob, once per loop and on the main thread.
            if (!detectedOnce) { withContext(Dispatchers.Main) { cancelJob(detectWGJob) }; detectedOnce = true }
            val prevRx = lastRx; val prevTx = lastTx
            rxBytes.value = rx; txBytes.value = tx
            if (!showTrafficBadge.value && (rx > 0L || tx > 0L)) showTrafficBadge.value = true
            // With prevRx 5000 and rx 5600, deltaRx is 600. A counter that drops gives a negative
            // delta, which is not counted as traffic.
            val deltaRx = if (prevRx >= 0) (rx - prevRx) else 0L
            val deltaTx = if (prevTx >= 0) (tx - prevTx) else 0L
            val nowMs = System.currentTimeMillis()
            // Counter growth after the grace period counts as real traffic; the first one promotes to ACTIVE once.
            if ((deltaRx > 0L || deltaTx > 0L) && nowMs >= graceUntil) {
                lastWGTrafficAt.value = nowMs
                prefs.edit().putLong("last_wg_traffic_ms", nowMs).apply()
                // promotedOnce is local, so promotion happens at most once per loop call. It is
                // skipped entirely if the status is already ACTIVE.
                if (!promotedOnce && status.value != XrayStatus.ACTIVE) {
                    status.value = XrayStatus.ACTIVE
                    logOutput.value += "[stats] traffic seen; promoting to ACTIVE\n"
                    promotedOnce = true
                    tryUpdateServers(activeUpdateJob, logOutput, scope, updateMutex, prefs, context, serverList, selectedServer, status, latestAppVer, showUpdateDialog, "first-traffic", false)
                }
            }
            // The previous-sample values advance on every iteration, including during the grace
            // period.
            lastRx = rx; lastTx = tx
            delay(2000)
        }
    } finally {
        // NonCancellable: a cancelled coroutine would otherwise skip closing the client.
        withContext(NonCancellable + Dispatchers.IO) { stopXrayClient(client) }
    }
}
