/*
 * Walks the main screen through one start and one stop, printing all screen texts at each stage so
 * the app can be watched without a device. Start and Stop only queue a service intent, which
 * runStartedService carries out before the status text can change. Stopping XrayCore at the end
 * frees its sockets.
 */
package com.jalretia.xray

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import libxray.XrayCore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start here: MainActivity under Robolectric with the Xray core stand-in; not a test. */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        println("== main screen\n" + rule.screenTexts().joinToString("\n"))
        rule.onNodeWithText("Start").performClick()
        runStartedService()
        rule.waitForText("Listening")
        println("== started\n" + rule.screenTexts().joinToString("\n"))
        rule.onNodeWithText("Stop").performClick()
        runStartedService()
        rule.waitForText("Stopped")
        println("== stopped\n" + rule.screenTexts().joinToString("\n"))
        XrayCore.stop()
    }
}
