/*
 * Starts the local proxy after checking the port and the target address. It then writes
 * `config.json`, either from the default template or from the user's custom config with its
 * placeholders filled in, and launches the foreground service. A selected server supplies the
 * address, and otherwise the custom IP must pass a validator for the chosen IP version. The API
 * port is set only in default-template mode; in custom-config mode a WG traffic detector reads the
 * access log instead. Log tails are started only while logs are visible. Any exception is appended
 * to the log output and clears the starting flag.
 */
package com.jalretia.xray

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import androidx.core.content.edit

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

suspend fun startXray(
    context: Context,
    scope: CoroutineScope,
    promotedFromStatsOnce: MutableState<Boolean>,
    tailAccessJob: MutableState<Job?>,
    tailErrorJob: MutableState<Job?>,
    logOutput: MutableState<String>,
    isRunning: MutableState<Boolean>,
    portState: MutableState<String>,
    ipVersionState: MutableState<Int>,
    showLogsState: MutableState<Boolean>,
    bootstrapPopupState: MutableState<String?>,
    ipv6AvailableState: MutableState<Boolean>,
    customCfgTextState: MutableState<String>,
    isStartingState: MutableState<Boolean>,
    statusState: MutableState<XrayStatus>,
    prefs: SharedPreferences,
    detectWGJob: MutableState<Job?>,
    lastWGTrafficAt: MutableState<Long>,
    activeUpdateJob: MutableState<Job?>,
    updateMutex: Mutex,
    serverList: SnapshotStateList<ServerInfo>,
    selectedServerState: MutableState<ServerInfo?>,
    latestAppVerState: MutableState<String?>,
    showUpdateDialogState: MutableState<Boolean>,
    customIpState: MutableState<String>,
    strings: Map<String, String>,
    stringsAll: Map<String, Map<String, String>>
) {
    try {
        // reset WG signals at the start
        lastWGTrafficAt.value = 0L
        // The WG traffic timestamp is zeroed in both memory and preferences, and this is done
        // again after the config is written.
        prefs.edit().putLong("last_wg_traffic_ms", 0L).apply()
        val localPort = portState.value.toIntOrNull()
        // `toIntOrNull` yields null for text such as "abc", and the range check rejects values
        // like "0" or "70000"; both cases show a toast and return before any state changes.
        if (localPort == null || localPort !in 1..65535) {
            Toast.makeText(
                context,
                normalizeBrands(
                    translate(strings, stringsAll, "invalid_port")
                ),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // default wins if both set; else route via *_v6 or custom IP based on toggle
        // Unbind any process-wide network
        val cm = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Clears any network the process was bound to, so the proxy uses the default
                // route. Any failure here is ignored.
                cm.bindProcessToNetwork(null)
            } else {
                @Suppress("DEPRECATION")
                ConnectivityManager.setProcessDefaultNetwork(null)
            }
        } catch (_: Exception) { /* ignore */
        }

        val ip: String
        // A selected server overrides the custom IP, and its address is not validated.
        // ipVersionState 6 picks ipv6, and any other value picks ipv4.
        if (selectedServerState.value != null) {
            ip = if (ipVersionState.value == 6) selectedServerState.value!!.ipv6
            else
                selectedServerState.value!!.ipv4
        } else {
            val okIp =
                if (ipVersionState.value == 6) isValidIPv6(
                    customIpState.value
                )
                else
                    isValidIPv4(
                        customIpState.value
                    )
            if (!okIp) {
                val msgKey = if (ipVersionState.value == 6)
                    "invalid_ip_v6"
                else
                    "invalid_ip_v4"
                Toast.makeText(
                    context,
                    normalizeBrands(
                        translate(strings, stringsAll, msgKey)
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            ip = customIpState.value
        }

        // The starting flag is raised only after input checks pass, so the early returns above
        // leave it untouched.
        isStartingState.value = true

        // Local API port
        // Start local API except in custom-config mode (no server selected, custom config set); else disable it
        val startingApi = !(selectedServerState.value == null && !customCfgTextState.value.isBlank())
        // The port is drawn uniformly from the inclusive range 20000..39999, for example 31457. In
        // custom-config mode it is -1, which is stored together with the enabled flag.
        val apiPort =
            if (startingApi) (20000..39999).random() else -1
        prefs.edit {
            putInt("pref_api_port", apiPort)
                .putBoolean("pref_api_enabled_by_app", startingApi)
        }

        // Pre-flight debug line
        logOutput.value =
            logOutput.value + "[net] ipv6Available=" + ipv6AvailableState.value +
                " ipVersion=" + ipVersionState.value + "\n"

        val configFile = File(context.filesDir, "config.json")
        val accessLog = File(context.filesDir, "access.log")
        val errorLog = File(context.filesDir, "error.log")

        // without a custom config, build the default template
        val configJson = if (selectedServerState.value != null || customCfgTextState.value.isBlank()) buildDefaultConfigJson(
            accessLog.absolutePath,
            errorLog.absolutePath,
            ip,
            localPort,
            apiPort
        ) else customCfgTextState.value
            .replace("%CUSTOM_IP%", ip) // custom IP
            .replace("%CUSTOM_PORT%", localPort.toString()) // local port

        // --- validate config; show warning in logs only if logs are visible ---
        val (isValid, errMsg) = validateJsonPretty(configJson)
        // Validation runs before anything is written, so a failed check leaves the previous
        // `config.json` and logs in place and shows the message in a popup.
        if (!isValid) {
            val msg = errMsg ?: "Invalid JSON"
            if (showLogsState.value) {
                appendBootstrapErrorUI(context, logOutput, msg)
            }
            // Show popup with full details
            bootstrapPopupState.value = msg

            // Stay on the setup screen
            isStartingState.value = false
            return
        }
        // The config is written and both logs are truncated before the tails start, so the tails
        // begin on empty files.
        configFile.writeText(configJson)
        accessLog.writeText("")
        errorLog.writeText("") // clear old logs

        promotedFromStatsOnce.value = false
        lastWGTrafficAt.value = 0L
        prefs.edit().putLong("last_wg_traffic_ms", 0L).apply()

        // start tails only if logs are visible
        if (showLogsState.value) {
            // The tail jobs are kept in shared state, and each line from either log is appended to
            // `logOutput`.
            tailErrorJob.value = tailFile(scope, errorLog) { l ->
                logOutput.value = logOutput.value + l + "\n"
            }
            tailAccessJob.value = tailFile(scope, accessLog) { l ->
                logOutput.value = logOutput.value + l + "\n"
            }
        }

        // start WG detector right away
        if (!startingApi) {
            // The WG detector runs only in custom-config mode, where no API port exists, and it
            // works from the access log.
            startWGDetector(
                detectWGJob,
                lastWGTrafficAt,
                prefs,
                logOutput,
                scope,
                statusState,
                activeUpdateJob,
                updateMutex,
                context,
                serverList,
                selectedServerState,
                latestAppVerState,
                showUpdateDialogState,
                accessLog
            )
        }
        // start the foreground service
        ContextCompat.startForegroundService(
            context,
            Intent(context, CSXrayService::class.java)
                .setAction("com.jalretia.xray.ACTION_START")
        )

        // The status is set to listening as soon as the service start is requested, without
        // waiting for the service to report back.
        statusState.value = XrayStatus.LISTENING
        isRunning.value = true
        Toast.makeText(
            context,
            normalizeBrands(
                translate(strings, stringsAll, "xray_started")
            ),
            Toast.LENGTH_SHORT
        ).show()
        isStartingState.value = false
    } catch (e: Exception) {
        logOutput.value = logOutput.value + "[error] " + e.message + "\n"
        isStartingState.value = false
    }
}
