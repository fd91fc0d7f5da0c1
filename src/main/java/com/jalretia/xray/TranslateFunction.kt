/*
 * Captures both string tables once, so each call passes only a key through translate.
 */
package com.jalretia.xray

internal class TranslateFunction(
    private val strings: Map<String, String>,
    private val stringsAll: Map<String, Map<String, String>>,
) : (String) -> String {
    override fun invoke(key: String): String = translate(strings, stringsAll, key)
}
