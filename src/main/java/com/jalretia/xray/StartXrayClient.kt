/*
 * Starts the stats client; stopXrayClient is its counterpart.
 */
package com.jalretia.xray

fun startXrayClient(client: XrayStatsClient) {
    client.start()
}
