/*
 * Keeps a Compose state flag in step with whether the active network has a global IPv6 address. It
 * registers Ipv6NetworkCallback while the calling coroutine runs and unregisters it when that
 * coroutine is cancelled.
 */
package com.jalretia.xray

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.awaitCancellation

suspend fun monitorIpv6(
    cm: ConnectivityManager,
    ipv6Available: MutableState<Boolean>
) {
    val cb = Ipv6NetworkCallback(cm, ipv6Available)
    var registered = false

    try {
        // From API 24 the callback follows the default network; older versions watch every network
        // with internet capability instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cm.registerDefaultNetworkCallback(cb)
            registered = true
        } else {
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(req, cb)
            registered = true
        }
    } catch (_: Exception) {
        // swallow, we'll still allow cancellation cleanup
    }

    // The registered flag ensures that only a callback whose registration succeeded is
    // unregistered here.
    try {
        // Suspend indefinitely but allow Job cancellation
        awaitCancellation()
    } finally {
        // cleanup on cancel
        if (registered) runCatching { cm.unregisterNetworkCallback(cb) }
    }
}

/** Whether the active network has a global IPv6 address. */
fun hasGlobalIPv6(cm: ConnectivityManager): Boolean =
    cm.getLinkProperties(cm.activeNetwork)?.linkAddresses.orEmpty().any {
        it.address is java.net.Inet6Address && it.scope == android.system.OsConstants.RT_SCOPE_UNIVERSE
    }
