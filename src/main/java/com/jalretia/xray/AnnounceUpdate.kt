/*
 * Passes its arguments unchanged to announceUpdateIfNewer, moving ver to the last position; it
 * adds no logic of its own.
 */
package com.jalretia.xray

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

@Suppress("unused")
fun announceUpdate(
    ver: String,
    context: Context,
    prefs: SharedPreferences,
    latestAppVer: MutableState<String?>,
    showUpdateDialog: MutableState<Boolean>
) {
    announceUpdateIfNewer(context, prefs, latestAppVer, showUpdateDialog, ver)
}
