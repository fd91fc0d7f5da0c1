/*
 * Supplies the Paste button's content inside a RowScope, showing the paste key's text after
 * translate and normalizeBrands.
 */
package com.jalretia.xray

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PasteButtonLabel(
    private val strings: Map<String, String>,
    private val stringsAll: Map<String, Map<String, String>>
) {
    @Composable
    fun RowScope.invoke() {
        Text(normalizeBrands(translate(strings, stringsAll, "paste")))
    }
}
