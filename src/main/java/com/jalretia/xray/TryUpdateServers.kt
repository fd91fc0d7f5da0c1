/*
 * Runs a server-list check under a mutex, logs the outcome and schedules the next run. The suspend
 * overload skips the check when no server is selected, when the tunnel is not ACTIVE, or when the
 * stored next-check time has not passed yet. Otherwise it calls checkAndUpdateServersIfNeeded,
 * reports any stored remote app version that differs from the installed one, and then calls
 * rescheduleNextCheck from its finally block. The non-suspend overload launches that work and
 * keeps its Job so it can be cancelled.
 */
package com.jalretia.xray

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Checks the server list while the tunnel is active, logs the result and
 * reschedules the next check. Also reports a newer remote app version.
 */
suspend fun tryUpdateServers(
    updateMutex: Mutex,
    logOutput: MutableState<String>,
    prefs: SharedPreferences,
    force: Boolean,
    reason: String,
    context: Context,
    serverList: SnapshotStateList<ServerInfo>,
    selectedServer: MutableState<ServerInfo?>,
    status: MutableState<XrayStatus>,
    latestAppVer: MutableState<String?>,
    showUpdateDialog: MutableState<Boolean>
) {
    // single-flight guard
    updateMutex.withLock {
        // checked becomes true only when the whole try block completes; rescheduleNextCheck
        // decides what to do based on it.
        var checked = false
        var startMs = 0L
        if (selectedServer.value == null) {
            logOutput.value += "[update] SKIP: custom IP selected; updates disabled\n"
            // These early returns happen before the try block, so they neither reschedule nor
            // update the last-check time.
            return@withLock
        }

        // require active
        if (status.value != XrayStatus.ACTIVE) {
            val now = System.currentTimeMillis()
            val nextAt = prefs.getLong("server_list_next_at_ms", 0L)
            // While the tunnel is inactive, a schedule is written only if none is stored yet
            // (nextAt is zero or negative), so an existing nextAt is left as it is.
            if (nextAt <= 0L) {
                val nextAtDefault = scheduleNextCheckMs(prefs, now)
                logOutput.value += "[update] next check in ~${minutesCeil((nextAtDefault - now).coerceAtLeast(0L))}m (waiting for traffic)\n"
            }
            return@withLock
        }

        // hard minimum interval
        val now = System.currentTimeMillis()
        startMs = now
        val last = prefs.getLong("server_list_last_check_ms", 0L)
        val nextAt = prefs.getLong("server_list_next_at_ms", 0L)
        // For example, with last=1000, nextAt=5000 and now=3000 the check is skipped. A first run
        // (last is zero) or force=true always goes ahead.
        if (!force && last != 0L && now < nextAt) {
            return@withLock
        }

        val host = currentSlug(serverList, selectedServer) + ".cstorm.is"
        logOutput.value += "[update] checking server list ($reason)…\n"
        logOutput.value += "[update] fetching via $host\n"

        try {
        val beforeVer = prefs.getString("latest_remote_app_ver", null)

        val (result, marker) = checkAndUpdateServersIfNeeded(
            context = context,
            prefs = prefs,
            serverList = serverList,
            currentSelection = selectedServer.value,
            force = force,
        )

        when (result) {
            UpdateResult.UPDATED -> logOutput.value += "[update] UPDATED" + (if (!marker.isNullOrBlank()) " (${marker})" else "") + "\n"
            UpdateResult.NO_CHANGE -> logOutput.value += "[update] NO_CHANGE (hash match)\n"
            UpdateResult.NETWORK_ERROR -> logOutput.value += "[update] NETWORK_ERROR (${marker ?: "unknown"})\n"
            UpdateResult.THROTTLED -> logOutput.value += "[update] THROTTLED (${marker ?: "unknown"})\n"
        }

        // announce a newer remote app version, if any
        val afterVer = prefs.getString("latest_remote_app_ver", null)
        if (afterVer != null) {
            val current = getMyVersionName(context)
            // The version is announced only when both versions are non-blank and differ. Equal
            // strings do nothing.
            if (current.isNotBlank() && afterVer.isNotBlank() && afterVer != current) {
                logOutput.value += "[update] New app version available: $afterVer (current $current)\n"
                // announceUpdate receives Compose state, so it runs on the main dispatcher.
                withContext(Dispatchers.Main) {
                    announceUpdate(afterVer, context, prefs, latestAppVer, showUpdateDialog)
                }
            }
        }

        checked = true
    } catch (ce: CancellationException) {
        logOutput.value += "[update] cancelled\n"
        // Rethrowing lets the coroutine finish as cancelled; the finally block still runs first.
        throw ce
    } catch (t: Throwable) {
        // A caught error leaves checked false, just as cancellation does, so the last-check time
        // is not stored.
        logOutput.value += "[update] ERROR: ${t.javaClass.simpleName}: ${t.message}\n"
    } finally {
            rescheduleNextCheck(prefs, logOutput, checked, startMs)
        }
    }
}

/**
 * Launches the update in [scope] and keeps its Job in [activeUpdateJob], which a STOPPED signal
 * cancels.
 */
fun tryUpdateServers(
    activeUpdateJob: MutableState<Job?>,
    logOutput: MutableState<String>,
    scope: CoroutineScope,
    updateMutex: Mutex,
    prefs: SharedPreferences,
    context: Context,
    serverList: SnapshotStateList<ServerInfo>,
    selectedServer: MutableState<ServerInfo?>,
    status: MutableState<XrayStatus>,
    latestAppVer: MutableState<String?>,
    showUpdateDialog: MutableState<Boolean>,
    reason: String,
    force: Boolean
) {
    // launch returns at once. Storing the Job lets a STOPPED signal cancel a check that is in
    // progress.
    activeUpdateJob.value = scope.launch {
        tryUpdateServers(
            updateMutex, logOutput, prefs, force, reason, context,
            serverList, selectedServer, status, latestAppVer, showUpdateDialog
        )
    }
}

/**
 * Stores startMs as the last-check time only after a completed check, then logs the delay until
 * the next scheduled time.
 */
private fun rescheduleNextCheck(
    prefs: SharedPreferences,
    logOutput: MutableState<String>,
    checked: Boolean,
    startMs: Long
) {
    if (checked) {
        prefs.edit().putLong("server_list_last_check_ms", startMs).apply()
        // scheduleNextCheckMs returns an absolute time, so startMs is subtracted to get a delay.
        // For example, next=600000 with startMs=0 gives 600000 ms. The coerce step keeps the delay
        // from going below zero.
        val next = (scheduleNextCheckMs(prefs, startMs) - startMs).coerceAtLeast(0L)
        logOutput.value += "[update] next check in ~${minutesCeil(next)}m\n"
    } else {
        logOutput.value += "[update] skipping reschedule due to cancellation\n"
    }
}
