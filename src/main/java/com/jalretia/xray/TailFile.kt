/*
 * Follows a growing file from its current end and passes each new complete, non-empty line to a
 * callback. The suspend extension polls the file length, reads the appended bytes in bounded
 * chunks, and buffers a partial line until its newline arrives.
 */
package com.jalretia.xray

import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

suspend fun CoroutineScope.tailFile(
    f: File,
    maxChunk: Int,
    onLine: (String) -> Unit,
    pollMs: Long
) {
    var raf = RandomAccessFile(f, "r")
    fun safeReopen() {
        try { raf.close() } catch (_: Throwable) {}
        raf = RandomAccessFile(f, "r")
    }

    var lastPtr = f.length()     // start at EOF (no backlog sweep)
    var pending = StringBuilder()

    try {
        while (isActive) {
            val len = f.length()
            when {
                len < lastPtr -> { // truncation or rotation
                    safeReopen()
                    lastPtr = len
                }
                len > lastPtr -> {
                    // Each poll reads at most maxChunk bytes, so a large burst is spread over
                    // several polls. For example, 10000 new bytes with a limit of 4096 take three
                    // reads: 4096, 4096 and 1808.
                    val toRead = minOf(maxChunk.toLong(), len - lastPtr).toInt()
                    raf.seek(lastPtr)
                    val buf = ByteArray(toRead)
                    val read = raf.read(buf)
                    if (read > 0) {
                        // lastPtr advances by the bytes actually read, not by toRead, so a short
                        // read resumes at the right offset on the next poll.
                        lastPtr += read
                        val chunk = String(buf, 0, read, Charsets.UTF_8)
                        pending.append(chunk)

                        // extract complete lines only
                        var nl = pending.indexOf("\n")
                        while (nl >= 0) {
                            val line = pending.substring(0, nl).trimEnd('\r')
                            if (line.isNotEmpty()) onLine(line)
                            pending.delete(0, nl + 1)
                            nl = pending.indexOf("\n")
                        }
                    }
                }
            }
            delay(pollMs)
        }
    } finally {
        // This also runs on cancellation, so the current handle is closed however the loop ends,
        // including a handle opened by safeReopen.
        try { raf.close() } catch (_: Throwable) {}
    }
}

/**
 * Tails [f] in [scope], 4096 bytes per poll, and returns the Job that stops it.
 */
fun tailFile(scope: CoroutineScope, f: File, onLine: (String) -> Unit): Job =
    scope.launch { tailFile(f, 4096, onLine, 500L) }
