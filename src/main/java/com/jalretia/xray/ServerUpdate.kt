/*
 * Helpers for checking the server list and the app version over the network. URLs are built from a
 * server slug and fetched through the core's local SOCKS inbound. Results are compared by SHA-256,
 * written atomically, and the next check is scheduled an hour ahead. announceUpdateIfNewer
 * compares the remote version with the installed one and raises the update dialog.
 */
package com.jalretia.xray

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

enum class UpdateResult { UPDATED, NO_CHANGE, NETWORK_ERROR, THROTTLED }

/** hashUrl: the meta text (the list's SHA-256 and the app version); listUrl: servers.json. */
data class UpdateUrls(val hashUrl: String, val listUrl: String)

/**
 * Both URLs share one base derived from the slug, so the meta text and the list always come from
 * the same host.
 */
fun makeUpdateUrlsFor(slug: String): UpdateUrls =
    "http://$slug.cstorm.is/".let { UpdateUrls(it + "meta.txt", it + "servers.json") }

/** An HTTP GET through the core's SOCKS inbound; any failure is a failed Result. */
fun fetchTextViaSocks(url: String, appVersion: String): Result<String> = runCatching {
    // Going through SOCKS_PORT means fetches work only while the core runs with its SOCKS inbound.
    val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", SOCKS_PORT))
    val conn = URL(url).openConnection(proxy) as HttpURLConnection
    try {
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.setRequestProperty("User-Agent", "XrayClient/$appVersion")
        // Any status other than 200 becomes a failed Result that carries the code.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${conn.responseCode}")
        conn.inputStream.bufferedReader().use { it.readText() }
    } finally {
        conn.disconnect()
    }
}

/**
 * The digest covers the text's UTF-8 bytes and is written as two lower-case hex digits per byte,
 * 64 characters in all.
 */
fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** Writes a temp file beside [file], then renames it over [file]. */
fun writeTextAtomic(file: File, text: String) {
    // The temp file sits in the same directory so the atomic rename stays on one filesystem, and
    // readers see either the old content or the new.
    val tmp = File(file.parentFile, file.name + ".tmp")
    tmp.writeText(text)
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}

fun getMyVersionName(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

fun currentSlug(serverList: List<ServerInfo>, selectedServer: MutableState<ServerInfo?>): String =
    selectedServer.value?.wgSlug ?: serverList.firstOrNull()?.wgSlug ?: "austria"

/** Stores and returns the next check time, an hour after [now]. */
fun scheduleNextCheckMs(prefs: SharedPreferences, now: Long): Long {
    val next = now + 3_600_000L
    prefs.edit().putLong("server_list_next_at_ms", next).apply()
    return next
}

/**
 * Rounds up to whole minutes: 61 000 ms gives 2, 60 000 gives 1 and 0 gives 0.
 */
fun minutesCeil(ms: Long): Long = (ms + 59_999L) / 60_000L

/** Shows the update dialog when [ver] is newer than the installed version (dotted numbers). */
fun announceUpdateIfNewer(
    context: Context,
    prefs: SharedPreferences,
    latestAppVer: MutableState<String?>,
    showUpdateDialog: MutableState<Boolean>,
    ver: String
) {
    // Parts that are not numbers count as 0.
    val remote = ver.split('.').map { it.toIntOrNull() ?: 0 }
    val mine = getMyVersionName(context).split('.').map { it.toIntOrNull() ?: 0 }
    // Parts are compared left to right, with missing ones read as 0, and the first difference
    // decides. Example: "1.10" against "1.9" first differs at 10 against 9, so it is newer; "1.2"
    // against "1.2.0" never differs, so it is not.
    val newer = (0 until maxOf(remote.size, mine.size))
        .map { remote.getOrElse(it) { 0 }.compareTo(mine.getOrElse(it) { 0 }) }
        .firstOrNull { it != 0 } == 1
    if (newer) {
        latestAppVer.value = ver
        showUpdateDialog.value = true
    }
}
