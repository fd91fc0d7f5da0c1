/*
 * Renders a list-item heading whose text key depends on whether the config is editable. The key is
 * looked up through translate and then passed through normalizeBrands before display.
 */
package com.jalretia.xray

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ConfigGeneratorTitle(
    private val isEditable: Boolean,
    private val strings: Map<String, String>,
    private val stringsAll: Map<String, Map<String, String>>
) {
    @Composable
    fun LazyItemScope.invoke() {
        Text(
            normalizeBrands(
                if (isEditable) translate(strings, stringsAll, "custom_cfg_title")
                else translate(strings, stringsAll, "current_cfg_title")
            ),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
