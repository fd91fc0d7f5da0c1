/*
 * Click handler that makes a listed server the selection, persists it as a non-custom pick by its
 * wgSlug, clears the custom IP and closes the picker.
 */
package com.jalretia.xray

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class PickServerAction(
    private val server: ServerInfo,
    private val prefs: SharedPreferences,
    private val selectedServer: MutableState<ServerInfo?>,
    private val customIp: MutableState<String>,
    private val showPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        pickServer()
    }

    private fun pickServer() {
        selectedServer.value = server
        prefs.edit().putBoolean("pref_is_custom", false).apply()
        // Each setting goes through its own editor and apply, so the two writes are saved
        // asynchronously and separately.
        prefs.edit().putString("pref_selected_slug", server.wgSlug).apply()
        customIp.value = ""
        showPicker.value = false
    }
}
