/*
 * Builds the Xray config JSON as text and checks user input. The default config and the custom
 * template come from one builder, while the validators check addresses and report JSON errors by
 * line and column. The WireGuard inbounds forward local UDP on one port to the server, the SOCKS
 * inbound carries the update fetches, and an api port above zero adds the stats section.
 */
package com.jalretia.xray

import android.content.Context
import androidx.compose.runtime.MutableState
import java.net.Inet6Address
import java.net.InetAddress
import org.json.JSONException
import org.json.JSONObject

/** The core's SOCKS inbound on loopback; server-list updates go through it. */
const val SOCKS_PORT = 10808

/**
 * Matches one part from 0 to 255 without leading zeros, so both 256 and 01 are rejected.
 */
private val IPV4_PART = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)"
private val IPV4 = Regex("($IPV4_PART\\.){3}$IPV4_PART")

fun isValidIPv4(s: String): Boolean = IPV4.matches(s)

/** Only hex digits, colons and dots reach the parser, so no name is looked up. */
fun isValidIPv6(s: String): Boolean = s.contains(':') && s.matches(Regex("[0-9A-Fa-f:.]+")) &&
    runCatching { InetAddress.getByName(s) is Inet6Address }.getOrDefault(false)

/**
 * The config Start writes: log paths; the WireGuard inbounds on localPort forwarding UDP to
 * ip:localPort; the SOCKS inbound; with apiPort > 0 the stats, the StatsService api inbound and
 * the inbound traffic counters.
 */
fun buildDefaultConfigJson(accessLog: String, errorLog: String, ip: String, localPort: Int, apiPort: Int): String =
    configJson(accessLog, errorLog, JSONObject.quote(ip), localPort.toString(), apiPort)

/** The custom config that Reset restores: the default one without the api, with placeholders. */
fun customConfigTemplate(accessLog: String, errorLog: String): String =
    configJson(accessLog, errorLog, "\"%CUSTOM_IP%\"", "%CUSTOM_PORT%", -1)

private fun configJson(accessLog: String, errorLog: String, ip: String, port: String, apiPort: Int): String {
    // Each inbound ends with a comma so the SOCKS inbound can follow directly. Both tags contain
    // "wireguard-in", the text the access.log detector looks for.
    fun wireguardInbound(tag: String, listen: String) = """
    {
      "tag": "$tag", "listen": "$listen", "port": $port, "protocol": "dokodemo-door",
      "settings": { "address": $ip, "port": $port, "network": "udp" }
    },"""
    // An apiPort of 0 or below leaves out stats, api, policy and routing; this happens for the
    // template and for a missing pref_api_port.
    val api = if (apiPort <= 0) "" else """
  "stats": {},
  "api": { "tag": "api", "services": ["StatsService"] },
  "policy": { "system": { "statsInboundUplink": true, "statsInboundDownlink": true } },
  "routing": { "rules": [ { "type": "field", "inboundTag": ["api"], "outboundTag": "api" } ] },"""
    // Starts with its own comma because it follows the SOCKS inbound, the last fixed entry.
    val apiInbound = if (apiPort <= 0) "" else """,
    {
      "tag": "api", "listen": "127.0.0.1", "port": $apiPort, "protocol": "dokodemo-door",
      "settings": { "address": "127.0.0.1" }
    }"""
    // ip is spliced in as it is, so callers pass it already quoted. The template's port
    // placeholder is bare, so the template text is not valid JSON as it stands.
    return """{
  "log": { "access": ${JSONObject.quote(accessLog)}, "error": ${JSONObject.quote(errorLog)}, "loglevel": "warning" },$api
  "inbounds": [${wireguardInbound("wireguard-in4", "127.0.0.1")}${wireguardInbound("wireguard-in6", "::1")}
    {
      "tag": "socks-in", "listen": "127.0.0.1", "port": $SOCKS_PORT, "protocol": "socks",
      "settings": { "auth": "noauth", "udp": false }
    }$apiInbound
  ],
  "outbounds": [ { "tag": "direct", "protocol": "freedom" } ]
}
"""
}

/** (true, null) for a JSON object; else false and a message naming the line and column. */
fun validateJsonPretty(json: String): Pair<Boolean, String?> = try {
    JSONObject(json)
    true to null
} catch (e: JSONException) {
    val msg = e.message.orEmpty()
    // org.json reports the offset as "at character N"; without that phrase the raw message is
    // returned.
    val at = Regex(" at character (\\d+)").find(msg)?.groupValues?.get(1)?.toInt()
    if (at == null) {
        false to "Invalid JSON: $msg"
    } else {
        val before = json.take(at)
        val pos = LineCol(before.count { it == '\n' } + 1, at - before.lastIndexOf('\n'))
        false to "Invalid JSON at line ${pos.line}, column ${pos.col}: ${msg.substringBefore(" at character")}"
    }
}

/** Adds a config error to the log view. */
fun appendBootstrapErrorUI(context: Context, logOutput: MutableState<String>, msg: String) {
    logOutput.value += "[bootstrap] $msg\n"
}
