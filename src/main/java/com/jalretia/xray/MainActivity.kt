/*
 * Hosts the app's single screen. XrayScreen keeps all UI state in remembered Compose state and
 * hands those holders to helpers that start the service, collect its signals, poll traffic and
 * schedule server-list updates. Effects keyed on isRunning, and on status plus the selected
 * server, start those background loops and restart them, and Compose cancels their coroutines
 * whenever a key changes. Start and Stop reach CSXrayService only through intents, while the
 * sheets and dialogs just flip flags in this state. The "xray" preferences carry the language, the
 * chosen server or custom mode, the api port and the last WireGuard traffic time across launches.
 */
package com.jalretia.xray

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * The key under which the chosen language code is stored in the "xray" preferences.
         */
        const val KEY_LANG = "pref_lang"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity serves XrayScreen as its context for preferences, assets, files and service
        // intents.
        setContent { XrayScreen(this) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun XrayScreen(activity: ComponentActivity) {
    // remember keeps these holders across recompositions only. Recreating the activity rebuilds
    // them from preferences and files.
    val prefs = remember { activity.getSharedPreferences("xray", Context.MODE_PRIVATE) }
    val stringsAll = remember { loadStrings(activity) }
    // Without a saved choice the screen starts in English.
    val langCode = remember { mutableStateOf(prefs.getString(MainActivity.KEY_LANG, null) ?: "en") }
    // A language code that strings.json lacks gives an empty map here rather than null.
    val strings = stringsAll[langCode.value].orEmpty()
    val tr = TranslateFunction(strings, stringsAll)
    fun t(key: String) = NormalizeBrandsFunction(tr(key))

    val systemDark = isSystemInDarkTheme()
    // Seeded once from the system theme. The toggle overrides it afterwards, and a later change of
    // the system theme does not reach it.
    val darkMode = remember { mutableStateOf(systemDark) }
    val serverList = remember { loadServerList(activity).toMutableStateList() }
    // Custom mode (pref_is_custom) yields null. Otherwise it picks the server with the saved slug,
    // else the first server, and it is null again when the list is empty, which the screen shows
    // as custom-IP mode.
    val selectedServer = remember {
        val slug = prefs.getString("pref_selected_slug", null)
        mutableStateOf(
            if (prefs.getBoolean("pref_is_custom", false)) null
            else serverList.firstOrNull { it.wgSlug == slug } ?: serverList.firstOrNull()
        )
    }
    val customIp = remember { mutableStateOf("") }
    val ipVersion = remember { mutableStateOf(4) }
    // Kept as text for the field; openConfigEditor turns anything non-numeric into 0.
    val port = remember { mutableStateOf("51820") }
    val customCfgText = remember { mutableStateOf("") }
    val editorText = remember { mutableStateOf("") }
    // Seeded from the service's process-wide flag, so a rebuilt screen shows a core that is still
    // running.
    val isRunning = remember { mutableStateOf(isServiceRunning(activity)) }
    val status = remember { mutableStateOf(if (isRunning.value) XrayStatus.LISTENING else XrayStatus.STOPPED) }
    val isStarting = remember { mutableStateOf(false) }
    val logOutput = remember { mutableStateOf("") }
    val showLogs = remember { mutableStateOf(false) }
    val bootstrapPopup = remember { mutableStateOf<String?>(null) }
    val latestAppVer = remember { mutableStateOf<String?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val showTrafficBadge = remember { mutableStateOf(false) }
    val rxBytes = remember { mutableStateOf(0L) }
    val txBytes = remember { mutableStateOf(0L) }
    val ipv6Available = remember { mutableStateOf(false) }
    // Restored from preferences, so the last WireGuard traffic time survives a restart of the app.
    val lastWGTrafficAt = remember { mutableStateOf(prefs.getLong("last_wg_traffic_ms", 0L)) }
    val promotedFromStatsOnce = remember { mutableStateOf(false) }
    val downStrikes = remember { mutableStateOf(0) }
    val tailAccessJob = remember { mutableStateOf<Job?>(null) }
    val tailErrorJob = remember { mutableStateOf<Job?>(null) }
    val detectWGJob = remember { mutableStateOf<Job?>(null) }
    val activeUpdateJob = remember { mutableStateOf<Job?>(null) }
    val periodicJob = remember { mutableStateOf<Job?>(null) }
    // One mutex, handed to the start, traffic-stats and periodic paths, so every caller that
    // updates the server list uses the same lock.
    val updateMutex = remember { Mutex() }
    // A status holder of its own, handed to the back-press callback and to its collector.
    val backStatus = remember { mutableStateOf(status.value) }
    val showLangSheet = remember { mutableStateOf(false) }
    val showPicker = remember { mutableStateOf(false) }
    val showConfigEditor = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The paths are recomputed on each recomposition but always name the same files under
    // filesDir. The template built from them is remembered once.
    val accessLog = File(activity.filesDir, "access.log").absolutePath
    val errorLog = File(activity.filesDir, "error.log").absolutePath
    val templateJson = remember { customConfigTemplate(accessLog, errorLog) }

    // Keyed on Unit, so the signal collector runs once for the screen's lifetime and stops only
    // when the screen leaves composition.
    LaunchedEffect(Unit) {
        collectXraySignals(
            activeUpdateJob, lastWGTrafficAt, promotedFromStatsOnce, isRunning, periodicJob,
            tailAccessJob, tailErrorJob, status, activity
        )
    }
    LaunchedEffect(Unit) { collectBackHandlerStatus(backStatus) }
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Keyed on the dispatcher: a new dispatcher disposes the old registration and registers a
    // fresh callback.
    DisposableEffect(backDispatcher) {
        if (backDispatcher == null) {
            EmptyDisposableEffectResult()
        } else {
            val callback = BackHandlerCallback(activity, backStatus)
            backDispatcher.addCallback(callback)
            CallbackRemover(callback)
        }
    }
    // Reads IPv6 availability once, then hands the state to monitorIpv6 for later changes.
    LaunchedEffect(Unit) {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        ipv6Available.value = hasGlobalIPv6(cm)
        monitorIpv6(cm, ipv6Available)
    }
    // Losing IPv6 forces IPv4 back, because the IPv6 radio button disappears and could no longer
    // be switched off.
    LaunchedEffect(ipv6Available.value) { if (!ipv6Available.value) ipVersion.value = 4 }
    // When isRunning flips, Compose cancels the previous run of this block along with its three
    // child loops. Only a true value starts new ones, so Stop ends stats polling, the watchdog and
    // the idle watcher together.
    LaunchedEffect(isRunning.value) {
        if (isRunning.value) {
            launch {
                trafficStatsLoop(
                    prefs, isRunning, showTrafficBadge, rxBytes, txBytes, lastWGTrafficAt, logOutput,
                    detectWGJob, status, activeUpdateJob, scope, updateMutex, activity, serverList,
                    selectedServer, latestAppVer, showUpdateDialog
                )
            }
            launch { runServiceWatchdog(isRunning, downStrikes, logOutput, activity, status) }
            launch { watchWireGuardIdle(isRunning, lastWGTrafficAt, logOutput, status) }
        }
    }
    // Runs again on every change of status or server, so the periodic update job follows the
    // current state.
    LaunchedEffect(status.value, selectedServer.value) {
        updatePeriodicJob(
            periodicJob, scope, status, selectedServer, prefs, activeUpdateJob, logOutput, updateMutex,
            activity, serverList, latestAppVer, showUpdateDialog
        )
    }

    // Custom mode shows the saved custom config, or the template when none is saved. A selected
    // server gets the default config built for its IPv4 or IPv6 address. Example: with
    // pref_api_port never saved, the -1 leaves out the stats api, and port text "abc" becomes 0.
    fun openConfigEditor() {
        val server = selectedServer.value
        editorText.value = if (server == null) {
            customCfgText.value.ifBlank { templateJson }
        } else {
            buildDefaultConfigJson(
                accessLog, errorLog, if (ipVersion.value == 6) server.ipv6 else server.ipv4,
                port.value.toIntOrNull() ?: 0, prefs.getInt("pref_api_port", -1)
            )
        }
        showConfigEditor.value = true
    }

    // Runs the start sequence in the screen's scope, so leaving the screen cancels a start still
    // in progress.
    fun start() = scope.launch {
        startXray(
            activity, scope, promotedFromStatsOnce, tailAccessJob, tailErrorJob, logOutput, isRunning, port,
            ipVersion, showLogs, bootstrapPopup, ipv6Available, customCfgText, isStarting, status, prefs,
            detectWGJob, lastWGTrafficAt, activeUpdateJob, updateMutex, serverList, selectedServer,
            latestAppVer, showUpdateDialog, customIp, strings, stringsAll
        )
    }

    // UI state changes at once, without waiting for the service's STOPPED signal. The WireGuard
    // detector is cancelled here because the isRunning effect does not own it.
    fun stop() {
        // startService delivers ACTION_STOP to the running instance. When none runs, it creates
        // the service only for stop() to end it.
        activity.startService(Intent(activity, CSXrayService::class.java).setAction(CSXrayService.ACTION_STOP))
        isRunning.value = false
        status.value = XrayStatus.STOPPED
        cancelJob(detectWGJob)
    }

    MaterialTheme(colorScheme = if (darkMode.value) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(t("app_title"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        IconButton(onClick = { showLangSheet.value = true }) {
                            Icon(Icons.Filled.Language, t("choose_language"))
                        }
                        IconButton(onClick = { darkMode.value = !darkMode.value }) { ThemeToggleIcon(darkMode.value) }
                        IconButton(onClick = { openConfigEditor() }, content = ComposableSingletonsMainActivityKt.settingsIcon)
                    }
                }
                item(content = ComposableSingletonsMainActivityKt.gapAfterTitle)
                item {
                    OutlinedButton(onClick = { showPicker.value = true }, Modifier.fillMaxWidth()) {
                        Text(selectedServer.value?.name ?: t("custom_ip"))
                    }
                    // The address field appears only in custom mode, where no server is selected.
                    if (selectedServer.value == null) {
                        OutlinedTextField(
                            customIp.value, { customIp.value = it }, Modifier.fillMaxWidth(),
                            label = { Text(t("custom_ip")) }, singleLine = true
                        )
                    }
                }
                item(content = ComposableSingletonsMainActivityKt.gapAfterServer)
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(ipVersion.value == 4, { ipVersion.value = 4 })
                        Text(t("ipv4"))
                        // The IPv6 option is offered only while ipv6Available is true.
                        if (ipv6Available.value) {
                            RadioButton(ipVersion.value == 6, { ipVersion.value = 6 })
                            Text(t("ipv6"))
                        }
                    }
                }
                item(content = ComposableSingletonsMainActivityKt.gapAfterIpVersion)
                item {
                    OutlinedTextField(
                        port.value, { port.value = it }, Modifier.fillMaxWidth(), label = { Text(t("port")) },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
                item(content = ComposableSingletonsMainActivityKt.gapAfterPort)
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Disabled while running or starting, so a second tap cannot launch
                        // another start.
                        Button(onClick = { start() }, enabled = !isRunning.value && !isStarting.value) { Text(t("start")) }
                        OutlinedButton(onClick = { stop() }, enabled = isRunning.value) { Text(t("stop")) }
                        // The label key comes from the status name; for example, LISTENING looks
                        // up status_listening.
                        Text(t("status_" + status.value.name.lowercase()))
                    }
                    if (showTrafficBadge.value) {
                        // Shows raw byte counts, with no unit scaling.
                        Text("${t("rx")} ${rxBytes.value} B · ${t("tx")} ${txBytes.value} B")
                    }
                }
                item(content = ComposableSingletonsMainActivityKt.gapAfterControls)
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(t("show_logs"), Modifier.weight(1f))
                        Switch(showLogs.value, { showLogs.value = it })
                    }
                }
                // Logs form one more list item, added only while the switch is on.
                if (showLogs.value) {
                    item { Text(logOutput.value, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }

        if (showLangSheet.value) {
            ModalBottomSheet(onDismissRequest = { showLangSheet.value = false }) {
                LangSheetContent(LANGS, prefs, strings, stringsAll, langCode, showLangSheet)
            }
        }
        if (showPicker.value) {
            val grid = ConfigGeneratorUiServerGrid(
                prefs, strings, stringsAll, serverList, 18, selectedServer, customIp, showPicker
            )
            ModalBottomSheet(onDismissRequest = { showPicker.value = false }) { grid(this) }
        }
        if (showConfigEditor.value) {
            ModalBottomSheet(onDismissRequest = { showConfigEditor.value = false }) {
                with(
                    ConfigGeneratorSheetContent(
                        selectedServer.value == null, strings, stringsAll, activity, editorText, templateJson,
                        customCfgText, showConfigEditor
                    )
                ) { invoke() }
            }
        }
        // Any non-null bootstrapPopup message opens the invalid-config dialog, and dismissing it
        // clears the message.
        bootstrapPopup.value?.let { msg ->
            AlertDialog(
                onDismissRequest = { bootstrapPopup.value = null },
                confirmButton = { TextButton(onClick = { bootstrapPopup.value = null }) { Text(t("close")) } },
                title = { Text(t("invalid_config")) },
                text = { Text(msg) }
            )
        }
        // The version shown comes from latestAppVer, which announceUpdateIfNewer sets together
        // with this flag.
        if (showUpdateDialog.value) {
            AlertDialog(
                onDismissRequest = { showUpdateDialog.value = false },
                confirmButton = { TextButton(onClick = { showUpdateDialog.value = false }) { Text(t("close")) } },
                title = { Text(t("update_available")) },
                text = { Text("${t("update_text")} ${latestAppVer.value}") }
            )
        }
    }
}
