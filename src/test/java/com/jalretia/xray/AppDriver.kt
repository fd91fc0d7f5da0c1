/*
 * Helpers for the Robolectric Compose tests: one carries out a service start the app asked for,
 * and the others gather every text from all window roots and poll until a wanted text appears.
 */
package com.jalretia.xray

import android.app.Application
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the service that the app asked for, as the Android host would (Robolectric only records it). */
fun runStartedService() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // Takes and removes the oldest pending start request, so each call handles exactly one start
    // by the app; with none pending, the test fails at once.
    val intent = shadowOf(app).nextStartedService ?: error("no service started")
    Robolectric.buildService(CSXrayService::class.java, intent).create().startCommand(0, 1)
}

/** Every text and content description on the screen, sheets and dialogs included. */
fun ComposeTestRule.screenTexts(): List<String> {
    fun walk(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
            n.children.flatMap { walk(it) }
    return onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { walk(it) }
}

/**
 * Matches substrings, so a short text also matches longer texts that contain it; fails after 15 s
 * unless another timeout is passed.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { screenTexts().any { it.contains(text) } }
