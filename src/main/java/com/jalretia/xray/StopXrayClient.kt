/*
 * Stops the stats client started through startXrayClient.
 */
package com.jalretia.xray

fun stopXrayClient(client: XrayStatsClient) {
    client.stop()
}
