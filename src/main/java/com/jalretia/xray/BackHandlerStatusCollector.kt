/*
 * Copies every status emitted by XraySignals.events into the given state, suspending while it
 * collects.
 */
package com.jalretia.xray

import androidx.compose.runtime.MutableState

suspend fun collectBackHandlerStatus(latestStatus: MutableState<XrayStatus>) {
    XraySignals.events.collect { s ->
        latestStatus.value = s
    }
}
