/*
 * Recomputes the IPv6 flag on every network event by querying the currently active network, not
 * the network passed in. Every callback therefore writes the same global answer.
 */
package com.jalretia.xray

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

import androidx.compose.runtime.MutableState

class Ipv6NetworkCallback(
    private val cm: ConnectivityManager,
    private val ipv6Available: MutableState<Boolean>
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        ipv6Available.value = hasGlobalIPv6(cm)
    }

    override fun onLost(network: Network) {
        ipv6Available.value = hasGlobalIPv6(cm)
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        ipv6Available.value = hasGlobalIPv6(cm)
    }

    override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
        ipv6Available.value = hasGlobalIPv6(cm)
    }
}
