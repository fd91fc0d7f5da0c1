/*
 * Adds stats one and two as upload and stats three and four as download, counting missing stats as
 * zero.
 */
package com.jalretia.xray

fun readStatPairs(names: List<String>, client: XrayStatsClient): Pair<Long, Long> {
    val v = names.map { client.getStat(it) ?: 0L }
    val up = v[0] + v[1]
    val down = v[2] + v[3]
    return up to down
}
