/*
 * Drives MainActivity under Robolectric through its Compose semantics: tests click by visible text
 * or content description, then check toasts, the "xray" prefs, config.json and the server list in
 * filesDir. Robolectric only records service starts, so every Start or Stop is followed by
 * runStartedService. Traffic comes from UDP packets sent to the core's WireGuard port on loopback.
 */
package com.jalretia.xray

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import libxray.XrayCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import updatehost.UpdateHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("xray", Context.MODE_PRIVATE)
    private val configFile get() = File(app.filesDir, "config.json")

    /**
     * Runs even when a test fails; the core and the running flag are process-wide, so a core still
     * bound to its ports or a stale flag would carry into the next test.
     */
    @After fun stopCore() {
        XrayCore.stop()
        CSXrayService.running = false
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Destroys and rebuilds the activity, so whatever shows afterwards must come from prefs or
     * files rather than Compose state.
     */
    private fun restart() = rule.activityRule.scenario.recreate()

    /**
     * Opens the picker through the selected server's name, Austria from the seed list, and
     * switches to custom mode; after that, the custom IP field is the first set-text node.
     */
    private fun pickCustomIp() {
        click("Austria")
        click("Custom IP")
    }

    /**
     * The receive waits for XrayCore to echo the datagram and throws after 1000 ms without it, so
     * a dead inbound ends the calling waitUntil with an exception.
     */
    private fun sendWireGuardPacket(port: Int) = DatagramSocket().use { s ->
        s.soTimeout = 1000
        val p = "wg-handshake".toByteArray()
        s.send(DatagramPacket(p, p.size, InetAddress.getByName("127.0.0.1"), port))
        s.receive(DatagramPacket(ByteArray(64), 64))
        Thread.sleep(100)
    }

    @Test fun opensWithSeedListThenSavedListAndSelection() {
        rule.waitForText("Austria")
        rule.waitForText("Stopped")
        // A list and slug written behind the app's back show only after restart, which proves both
        // are read at startup and that the saved list replaces the seed.
        File(app.filesDir, "servers.json").writeText("""[{"name":"Testland","wgSlug":"testland","ipv4":"192.0.2.77","ipv6":"2001:db8::77"}]""")
        prefs.edit().putString("pref_selected_slug", "testland").apply()
        restart()
        rule.waitForText("Testland")
    }

    @Test fun languageSwitchesEveryTextAndSurvivesRestart() {
        rule.onNodeWithContentDescription("Choose language").performClick()
        click("Deutsch")
        rule.waitForText("Starten")
        assertTrue(rule.screenTexts().containsAll(listOf("Xray-Client", "Gestoppt", "Protokoll anzeigen")))
        assertEquals("de", prefs.getString(MainActivity.KEY_LANG, null))
        restart()
        rule.waitForText("Starten")
    }

    @Test fun themeToggleShowsTheOtherMode() {
        rule.onNodeWithContentDescription("Dark mode").performClick()
        rule.onNodeWithContentDescription("Light mode").performClick()
        rule.onNodeWithContentDescription("Dark mode").assertExists()
    }

    @Test fun pickingServerAndCustomIpFooter() {
        click("Austria")
        click("Germany")
        rule.waitForText("Germany")
        assertEquals("germany", prefs.getString("pref_selected_slug", null))
        // The default true makes a missing key fail as well; the custom check below uses a default
        // of false for the same reason.
        assertFalse(prefs.getBoolean("pref_is_custom", true))
        click("Germany")
        click("Custom IP")
        assertTrue(prefs.getBoolean("pref_is_custom", false))
        restart()
        rule.waitUntil { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
    }

    @Test fun startRejectsBadPortAndAddresses() {
        rule.onNodeWithText("51820").performTextReplacement("0")
        click("Start")
        assertEquals("Invalid port", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("0").performTextReplacement("51820")
        pickCustomIp()
        // Index 0 is the custom IP field; 256 is out of range for an IPv4 octet.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("256.1.1.1")
        click("Start")
        assertEquals("Invalid IPv4 address", ShadowToast.getTextOfLatestToast())
        // A global IPv6 address on the network brings the IPv6 choice.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val lp = LinkProperties().apply { addLinkAddress(LinkAddress("2001:db8::5/64")) }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)
        // The app's registered network callbacks are invoked by hand on the UI thread with the new
        // properties, after which the IPv6 choice must be shown.
        rule.runOnIdle { shadowOf(cm).networkCallbacks.forEach { it.onLinkPropertiesChanged(cm.activeNetwork!!, lp) } }
        rule.onNodeWithText("IPv6").assertExists()
        // The second selectable node is taken as the IPv6 choice; Start must then fail the IPv6
        // check.
        rule.onAllNodes(isSelectable())[1].performClick()
        click("Start")
        assertEquals("Invalid IPv6 address", ShadowToast.getTextOfLatestToast())
        assertFalse(configFile.exists())
    }

    @Test fun startCountsTrafficGoesActiveUpdatesServersThenStops() {
        val dir = File(app.cacheDir, "host").apply { mkdirs() }
        val list = """[{"name":"Austria","wgSlug":"austria","ipv4":"192.0.2.10","ipv6":"2001:db8::10"},""" +
            """{"name":"Freshland","wgSlug":"freshland","ipv4":"192.0.2.50","ipv6":"2001:db8::50"}]"""
        File(dir, "servers.json").writeText(list)
        // The meta file gives the list's SHA-256 and version 2.0; the test expects the hash to be
        // accepted and the version to raise the update dialog.
        File(dir, "meta.txt").writeText("sha256 ${sha256Hex(list)}\nversion 2.0\n")
        val host = UpdateHost(dir).apply { start() }
        try {
            click("Start")
            assertEquals("Xray started", ShadowToast.getTextOfLatestToast())
            assertEquals(CSXrayService.ACTION_START, shadowOf(app).peekNextStartedService().action)
            assertTrue(configFile.readText().let { "51820" in it && "192.0.2.10" in it })
            runStartedService()
            // Packets are resent on every poll until the status reads Active, for at most 20 s.
            rule.waitUntil(20_000) {
                sendWireGuardPacket(51820)
                rule.screenTexts().any { it == "Active" }
            }
            assertTrue(rule.screenTexts().any { it.startsWith("Received") })
            rule.waitForText("Update available")
            assertEquals(list, File(app.filesDir, "servers.json").readText())
            assertTrue(prefs.getLong("server_list_next_at_ms", 0L) > System.currentTimeMillis())
            click("Close")
            click("Austria")
            rule.waitForText("Freshland")
            rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            assertFalse(rule.activity.isFinishing)
            click("Stop")
            // Stop is also only a queued service intent, which must be run before Stopped can
            // show.
            runStartedService()
            rule.waitForText("Stopped")
            assertFalse(isServiceRunning(app))
        } finally {
            host.stop()
        }
    }

    @Test fun backWhileStoppedFinishes() {
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertTrue(rule.activity.isFinishing)
    }

    @Test fun watchdogMarksStoppedWhenServiceIsGone() {
        click("Start")
        runStartedService()
        rule.waitForText("Listening")
        // Clearing the flag makes the service look gone; Stopped must follow without Stop being
        // clicked.
        CSXrayService.running = false
        rule.waitForText("Stopped")
    }

    @Test fun configEditorReadOnlyThenCustom() {
        rule.onNodeWithContentDescription("Xray config").performClick()
        rule.waitForText("Current Xray config")
        assertTrue(rule.screenTexts().any { "192.0.2.10" in it })
        rule.onNodeWithText("Paste").assertDoesNotExist()
        click("Close")
        pickCustomIp()
        rule.onNodeWithContentDescription("Xray config").performClick()
        rule.waitForText("Custom Xray config")
        click("Paste")
        assertEquals("Clipboard is empty", ShadowToast.getTextOfLatestToast())
        // Index 2 is the editor, after the custom IP and port fields.
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement("{}")
        click("Reset")
        assertTrue(rule.screenTexts().any { "%CUSTOM_IP%" in it })
        saveCustomConfig("{\"saved\": 1}")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithContentDescription("Xray config").performClick()
        rule.waitForText("{\"saved\": 1}")
    }

    /**
     * Opens the editor only when no Save button is on screen; a null text saves whatever the
     * editor already holds.
     */
    private fun saveCustomConfig(text: String?) {
        if (rule.screenTexts().none { it == "Save" }) rule.onNodeWithContentDescription("Xray config").performClick()
        if (text != null) rule.onAllNodes(hasSetTextAction())[2].performTextReplacement(text)
        click("Save")
    }

    @Test fun brokenCustomConfigShowsPopupWithLineAndColumn() {
        pickCustomIp()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("192.0.2.99")
        // The object opened on the first text line is never closed, so parsing fails on the third
        // and last line; the popup must give that line and a column, and nothing is written.
        saveCustomConfig("{\n  \"log\": {\n}")
        click("Start")
        rule.waitForText("Invalid Xray config")
        assertTrue(rule.screenTexts().any { "line 3" in it && "column" in it })
        assertFalse(configFile.exists())
    }

    @Test fun customConfigIsFilledAndWireGuardLogLinesGoActive() {
        pickCustomIp()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("192.0.2.99")
        rule.onNodeWithText("51820").performTextReplacement("51821")
        // Saves the editor's current text unchanged; Start must still fill in the custom IP and
        // port.
        saveCustomConfig(null)
        // The only toggleable node is switched on; the test then expects log text on screen: the
        // core's start line and the [wireguard-in4 access lines.
        rule.onNode(isToggleable()).performClick()
        click("Start")
        val config = configFile.readText()
        assertTrue("192.0.2.99" in config && "51821" in config && "%CUSTOM" !in config)
        runStartedService()
        rule.waitForText("stand-in started")
        rule.waitUntil(20_000) {
            sendWireGuardPacket(51821)
            rule.screenTexts().any { it == "Active" }
        }
        assertTrue(rule.screenTexts().any { "[wireguard-in4" in it })
    }
}
