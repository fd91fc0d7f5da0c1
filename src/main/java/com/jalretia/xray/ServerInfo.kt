/*
 * Moves the server list between JSON text and ServerInfo records. loadServerList prefers the saved
 * file over the bundled asset, and applyServerList swaps a parsed list into the screen's state
 * list in place.
 */
package com.jalretia.xray

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

data class ServerInfo(val name: String, val wgSlug: String, val ipv4: String, val ipv6: String)

/** A JSON array of servers; a broken text gives an empty list. */
fun parseServerListJson(text: String): List<ServerInfo> = runCatching {
    val arr = JSONArray(text)
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        ServerInfo(o.getString("name"), o.getString("wgSlug"), o.getString("ipv4"), o.getString("ipv6"))
    }
}.getOrDefault(emptyList())

fun toServerListJson(list: List<ServerInfo>): String = JSONArray(list.map {
    JSONObject().put("name", it.name).put("wgSlug", it.wgSlug).put("ipv4", it.ipv4).put("ipv6", it.ipv6)
}).toString()

/** The saved files/servers.json, else the seed list shipped in the assets. */
fun loadServerList(context: Context): List<ServerInfo> {
    val f = File(context.filesDir, "servers.json")
    // A saved file that fails to parse also yields an empty list. The asset is read only when no
    // saved file exists.
    return parseServerListJson(
        if (f.exists()) f.readText() else context.assets.open("servers.json").bufferedReader().use { it.readText() }
    )
}

/** The parsed list replaces the screen's list (a SnapshotStateList). */
fun applyServerList(currentSelection: ServerInfo?, serverList: List<ServerInfo>, parsed: List<ServerInfo>) {
    (serverList as MutableList<ServerInfo>).apply {
        // Clearing and refilling the same list object keeps the screen's observed state list. The
        // cast throws if the argument is a read-only list.
        clear()
        addAll(parsed)
    }
}
