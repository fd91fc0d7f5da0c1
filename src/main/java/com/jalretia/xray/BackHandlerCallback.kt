/*
 * Handles back presses from the latest status: when STOPPED it ends the activity and removes its
 * task, using a plain finish if that throws; otherwise it only moves the task to the background.
 */
package com.jalretia.xray

import android.app.Activity
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.MutableState

class BackHandlerCallback(
    private val activity: Activity,
    private val latestStatus: MutableState<XrayStatus>
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        when (latestStatus.value) {
            XrayStatus.STOPPED -> {
                try {
                    activity.finishAndRemoveTask()
                } catch (_: Throwable) {
                    activity.finish()
                }
            }
            else -> {
                activity.moveTaskToBack(true)
            }
        }
    }
}
