/*
 * Wraps translate over fixed string maps as a plain key-to-text function value.
 */
package com.jalretia.xray

private class ConfigTrFunction(
    private val strings: Map<String, String>,
    private val stringsAll: Map<String, Map<String, String>>
) : (String) -> String {
    override fun invoke(key: String): String {
        return translate(strings, stringsAll, key)
    }
}
