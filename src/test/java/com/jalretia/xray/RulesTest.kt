/*
 * Tests the app's top-level helpers and background loops directly, handing them plain Compose
 * state objects and reading the results back from those states, prefs and files. Timing is checked
 * on a virtual clock or with short real delays. The two network tests start XrayCore from a
 * generated config: one places a relay between the stats loop and the core's API port, and the
 * other serves lists through UpdateHost.
 */
package com.jalretia.xray

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext
import libxray.XrayCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import updatehost.UpdateHost

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("xray", Context.MODE_PRIVATE)

    @Test fun translateFallsBackToEnglishThenKeyAndBrandsAreSpelled() {
        val all = mapOf("en" to mapOf("a" to "A", "b" to "B"), "de" to mapOf("a" to "Ä"))
        // German lacks b, so English gives B; c is in neither language, so the key itself comes
        // back.
        assertEquals(listOf("Ä", "B", "c"), listOf("a", "b", "c").map { translate(all.getValue("de"), all, it) })
        assertEquals("Xray over WireGuard, IPv4 or IPv6", normalizeBrands("XRAY over wireguard, ipv4 or Ipv6"))
    }

    @Test fun addressChecks() {
        assertTrue(isValidIPv4("192.0.2.255"))
        // Rejected here: an octet over 255, only three parts, a leading zero and a trailing space.
        listOf("256.0.2.1", "192.0.2", "01.2.3.4", "192.0.2.1 ").forEach { assertFalse(it, isValidIPv4(it)) }
        assertTrue(isValidIPv6("2001:db8::1") && isValidIPv6("::1"))
        // Rejected here: a triple colon, an IPv4 address, a zone suffix and a host name.
        listOf("2001:db8:::1", "192.0.2.1", "fe80::1%wlan0", "example.com").forEach { assertFalse(it, isValidIPv6(it)) }
    }

    @Test fun defaultConfigAndJsonErrors() {
        val inbounds = { api: Int ->
            val arr = JSONObject(buildDefaultConfigJson("/a.log", "/e.log", "2001:db8::1", 51820, api)).getJSONArray("inbounds")
            (0 until arr.length()).map { arr.getJSONObject(it) }
        }
        // Port 30000 adds the api inbound last, after both WireGuard inbounds and SOCKS; the
        // second inbound carries the IPv6 target.
        val withApi = inbounds(30000)
        assertEquals(listOf("wireguard-in4", "wireguard-in6", "socks-in", "api"), withApi.map { it.getString("tag") })
        assertEquals("2001:db8::1", withApi[1].getJSONObject("settings").getString("address"))
        // A negative API port leaves the api inbound out.
        assertEquals(3, inbounds(-1).size)
        assertEquals(true to null, validateJsonPretty(customConfigTemplate("/a", "/e")
            .replace("%CUSTOM_IP%", "192.0.2.1").replace("%CUSTOM_PORT%", "51820")))
        // The colon is missing on the third line of this text, and the message must name that
        // line.
        val (ok, msg) = validateJsonPretty("{\n  \"a\": 1,\n  \"b\" 2\n}")
        assertFalse(ok)
        assertTrue(msg!!, msg.contains("line 3, column"))
    }

    @Test fun serverListParsesRoundTripsAndBrokenTextIsEmpty() {
        val list = listOf(ServerInfo("Austria", "austria", "192.0.2.10", "2001:db8::10"))
        assertEquals(list, parseServerListJson(toServerListJson(list)))
        // Truncated text gives an empty list, not an exception.
        assertEquals(emptyList<ServerInfo>(), parseServerListJson("[{\"name\": "))
    }

    @Test fun updatePromptOnlyForNewerVersion() {
        val latest = mutableStateOf<String?>(null)
        val dialog = mutableStateOf(false)
        // None of these counts as newer, but 1.0.10 does; the newer version is also stored in
        // latest.
        listOf("1.0", "0.9.12", "1").forEach { announceUpdate(it, app, prefs, latest, dialog) }
        assertFalse(dialog.value)
        announceUpdate("1.0.10", app, prefs, latest, dialog)
        assertTrue(dialog.value)
        assertEquals("1.0.10", latest.value)
    }

    @Test fun idleActiveFallsBackToListening() = runBlocking {
        val lastTraffic = mutableStateOf(System.currentTimeMillis())
        val status = mutableStateOf(XrayStatus.ACTIVE)
        val job = launch { watchWireGuardIdle(mutableStateOf(true), lastTraffic, mutableStateOf(""), status) }
        delay(100)
        assertEquals(XrayStatus.ACTIVE, status.value)
        // Moves the last traffic 301 s into the past; the test expects that to exceed the idle
        // limit and the watcher to drop ACTIVE to LISTENING within 1.1 s.
        lastTraffic.value -= 301_000
        delay(1_100)
        job.cancel()
        assertEquals(XrayStatus.LISTENING, status.value)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test fun watchdogStopsOnlyOnTwoMissesInARow() = runTest {
        val running = mutableStateOf(true)
        val status = mutableStateOf(XrayStatus.LISTENING)
        launch { runServiceWatchdog(running, mutableStateOf(0), mutableStateOf(""), app, status) }
        // Each value stays for 900 ms of virtual time. False, true, false never gives two misses
        // in a row, so the status stays LISTENING. The runCurrent after that runs whatever is due
        // at that moment, and the test expects this to be a second check that still sees false,
        // setting STOPPED and clearing running.
        listOf(false, true, false).forEach { CSXrayService.running = it; runCurrent(); advanceTimeBy(900) }
        assertEquals(XrayStatus.LISTENING, status.value)
        runCurrent()
        assertEquals(XrayStatus.STOPPED, status.value)
        assertFalse(running.value)
    }

    @Test fun cancelledStatsLoopClosesItsClient() = runBlocking {
        val config = File(app.filesDir, "config.json")
        // The config's API inbound listens on 30085, but the prefs send the stats loop to the
        // relay's free port instead.
        config.writeText(buildDefaultConfigJson("/dev/null", "/dev/null", "192.0.2.10", 51830, 30085))
        val relay = ServerSocket(0)
        prefs.edit().putBoolean("pref_api_enabled_by_app", true).putInt("pref_api_port", relay.localPort).commit()
        XrayCore.start(config.absolutePath)
        val job = launch(Dispatchers.IO) {
            trafficStatsLoop(
                prefs, mutableStateOf(true), mutableStateOf(false), mutableStateOf(0L), mutableStateOf(0L), mutableStateOf(0L),
                mutableStateOf(""), mutableStateOf(null), mutableStateOf(XrayStatus.LISTENING), mutableStateOf(null), this,
                Mutex(), app, mutableStateListOf(), mutableStateOf(null), mutableStateOf(null), mutableStateOf(false)
            )
        }
        // The loop's client reaches the core through this relay, which sees its connection close.
        val client = withContext(Dispatchers.IO) { relay.accept() }.apply { soTimeout = 5000 }
        // Cancelled right after the loop connects; the relay then forwards both directions to the
        // core.
        job.cancel()
        val core = Socket("127.0.0.1", 30085)
        try {
            thread { runCatching { core.getInputStream().copyTo(client.getOutputStream()) } }
            val relayed = withContext(Dispatchers.IO) { runCatching { client.getInputStream().copyTo(core.getOutputStream()) } }
            // The copy ends at end of stream once the loop's client closes its socket; if the
            // socket stayed open, the read would hit the 5 s timeout and fail the test.
            assertFalse(relayed.exceptionOrNull() is SocketTimeoutException)
        } finally {
            listOf(client, core, relay).forEach { it.close() }
            XrayCore.stop()
        }
    }

    @Test fun serverCheckRefusesWrongHashThenThrottles() {
        val dir = File(app.cacheDir, "host").apply { mkdirs() }
        val config = File(app.filesDir, "config.json")
        config.writeText(buildDefaultConfigJson("/dev/null", "/dev/null", "192.0.2.10", 51830, -1))
        val seed = listOf(ServerInfo("Austria", "austria", "192.0.2.10", "2001:db8::10"))
        // The host's list has a server X in addition to the seed.
        File(dir, "servers.json").writeText(toServerListJson(seed + ServerInfo("X", "x", "192.0.2.9", "2001:db8::9")))
        val host = UpdateHost(dir).apply { start() }
        XrayCore.start(config.absolutePath)
        try {
            val check = { runBlocking { checkAndUpdateServersIfNeeded(prefs, false, seed[0], seed, app) } }
            File(dir, "meta.txt").writeText("${sha256Hex("something else")} version 1.0")
            // A hash that doesn't match is refused as hash-mismatch, and nothing is saved.
            assertEquals(UpdateResult.NETWORK_ERROR to "hash-mismatch", check())
            assertFalse(File(app.filesDir, "servers.json").exists())
            File(dir, "meta.txt").writeText(sha256Hex(toServerListJson(seed)))
            // The hash now matches the seed list the app already holds, though the host's file
            // still lists X; the test expects NO_CHANGE.
            assertEquals(UpdateResult.NO_CHANGE, check().first)
            // An immediate second check is throttled, with 59m left.
            assertEquals(UpdateResult.THROTTLED to "59m left", check())
        } finally {
            XrayCore.stop()
            host.stop()
        }
    }
}
