/*
 * Checks, at most hourly unless forced, whether the remote server list differs from the local one,
 * and installs it if so. Meta text from fetchTextViaSocks yields a SHA-256 and an app version. The
 * hash is compared with the stored hash and with the hash of the local servers.json or the
 * serialized in-memory list. A downloaded list is written, recorded in prefs and applied on the
 * main thread only if its digest matches and it parses to a nonempty list.
 */
package com.jalretia.xray

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.SharedPreferences

/**
 * Top-level suspend helper: pulls meta (hash + appver), and if the server list
 * changed, downloads and applies it. Returns (result, detailText).
 */
suspend fun checkAndUpdateServersIfNeeded(
    prefs: SharedPreferences,
    force: Boolean,
    currentSelection: ServerInfo?,
    serverList: List<ServerInfo>,
    context: Context
): Pair<UpdateResult, String?> = withContext(Dispatchers.IO) {
    val now = System.currentTimeMillis()
    val lastChk = prefs.getLong("server_list_last_check_ms", 0L)
    // At most one check per hour unless forced
    val remain = 3_600_000L - (now - lastChk)
    if (!force && lastChk > 0L && remain > 0L) {
        // Example: a check 20 minutes ago leaves 3,600,000 − 1,200,000 = 2,400,000 ms, giving "40m
        // left". The floor of 1 avoids reporting "0m" in the final minute.
        val mins = (remain / 60_000L).coerceAtLeast(1L)
        return@withContext UpdateResult.THROTTLED to "${mins}m left"
    }

    val currentSlug = currentSelection?.wgSlug
        ?: (serverList.firstOrNull()?.wgSlug)
        ?: "austria"

    val urls = makeUpdateUrlsFor(currentSlug)

    // Network-error returns never update the last-check time, so the next unforced call retries at
    // once.
    val hashText = fetchTextViaSocks(urls.hashUrl, appVersion = getMyVersionName(context)).fold(
        onSuccess = { it.trim() },
        onFailure = { e -> return@withContext UpdateResult.NETWORK_ERROR to "hash: ${e.message ?: e::class.java.simpleName}" }
    )
    if (hashText.isEmpty()) return@withContext UpdateResult.NETWORK_ERROR to "empty-remote-hash"

    val remoteHash = Regex("""(?i)\b[a-f0-9]{64}\b""").find(hashText)?.value?.lowercase() ?: ""
    // Newlines become spaces so the label and number can match across lines. For example,
    // "version: 1.4.2" yields "1.4.2".
    val remoteAppVer = Regex("""(?i)\b(?:version|ver|app)\s*[:=]?\s*([0-9]+(?:\.[0-9]+){1,3})\b""")
        .find(hashText.replace('\n', ' '))
        ?.groupValues?.getOrNull(1).orEmpty()
    // This is stored whether or not a hash is found, so an unmatched version overwrites the
    // previous value with an empty string.
    prefs.edit().putString("latest_remote_app_ver", remoteAppVer).apply()

    if (remoteHash.isEmpty()) return@withContext UpdateResult.NETWORK_ERROR to "no-sha256-in-meta"

    val lastHash = prefs.getString("server_list_hash", null)
    // A matching stored hash ends the check and restarts the one-hour throttle.
    if (!force && lastHash != null && lastHash.equals(remoteHash, ignoreCase = true)) {
        prefs.edit().putLong("server_list_last_check_ms", now).apply()
        return@withContext UpdateResult.NO_CHANGE to null
    }

    val f = File(context.filesDir, "servers.json")
    // Hashing the local text lets a list that is already present be recognised, and its hash
    // recorded, without a download.
    val curText = if (f.exists()) f.readText() else toServerListJson(serverList)
    val curHash = sha256Hex(curText)
    if (remoteHash.equals(curHash, ignoreCase = true)) {
        prefs.edit().putString("server_list_hash", remoteHash).putLong("server_list_last_check_ms", now).apply()
        return@withContext UpdateResult.NO_CHANGE to null
    }
    if (remoteHash.isNotEmpty() && remoteHash != curHash) {
        // proceed
    } else {
        prefs.edit().putLong("server_list_last_check_ms", now).apply()
        return@withContext UpdateResult.NO_CHANGE to null
    }

    val newText = fetchTextViaSocks(urls.listUrl, appVersion = getMyVersionName(context)).fold(
        onSuccess = { it },
        onFailure = { e -> return@withContext UpdateResult.NETWORK_ERROR to "list: ${e.message ?: e::class.java.simpleName}" }
    )
    val newHash = sha256Hex(newText)

    // The download must match the advertised digest before it is parsed or written.
    if (!newHash.equals(remoteHash, ignoreCase = true)) {
        return@withContext UpdateResult.NETWORK_ERROR to "hash-mismatch"
    }

    val parsed = parseServerListJson(newText)
    if (parsed.isEmpty()) {
        prefs.edit().putLong("server_list_last_check_ms", now).apply()
        return@withContext UpdateResult.NO_CHANGE to null
    }

    if (!newHash.equals(remoteHash, ignoreCase = true)) {
        return@withContext UpdateResult.NETWORK_ERROR to "hash-mismatch"
    }

    // The file is written before prefs, so the stored hash is recorded only after the new list is
    // on disk.
    writeTextAtomic(f, newText)
    prefs.edit().putString("server_list_hash", remoteHash).putLong("server_list_last_check_ms", now).apply()
    withContext(Dispatchers.Main) { applyServerList(currentSelection, serverList, parsed) }
    UpdateResult.UPDATED to "${parsed.size} items"
}
