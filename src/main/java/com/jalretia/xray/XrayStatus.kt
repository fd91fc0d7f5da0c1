/*
 * Defines the three core states and one shared flow through which the service and the access-log
 * detector publish changes between them.
 */
package com.jalretia.xray

import kotlinx.coroutines.flow.MutableSharedFlow

/** STOPPED: no core; LISTENING: the core waits for the WireGuard app; ACTIVE: traffic flows. */
enum class XrayStatus { STOPPED, LISTENING, ACTIVE }

/**
 * Status signals from the service (LISTENING, STOPPED) and the access-log detector (ACTIVE).
 * Emitted with tryEmit; the buffer keeps a burst from being dropped.
 */
object XraySignals {
    val events = MutableSharedFlow<XrayStatus>(extraBufferCapacity = 16)
}
