/*
 * Describes one language choice: code, label shown, flag asset name.
 */
package com.jalretia.xray

internal data class LangOption(val code: String, val display: String, val flagAsset: String)
