/*
 * Small Compose pieces used by the sheets: a monospace editor for config JSON, an asset image for
 * language flags, and the server picker's cards and custom-IP footer. The picker pieces share the
 * screen's selection state and preferences, so a pick changes both the highlighted card and what
 * XrayScreen restores on the next launch.
 */
package com.jalretia.xray

import android.content.SharedPreferences
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.edit

/** A monospace text field for JSON configs. */
@Composable
fun CodeEditor(text: String, onValueChange: (String) -> Unit, readOnly: Boolean, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = text,
        onValueChange = onValueChange,
        readOnly = readOnly,
        modifier = modifier,
        textStyle = TextStyle(fontFamily = FontFamily.Monospace)
    )
}

/** An image from the assets at the given size. */
@Composable
fun AssetFlag(assetPath: String, size: Dp, contentDescription: String?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Decoded once per asset path and kept across recompositions; a new path decodes again.
    val bitmap = remember(assetPath) { context.assets.open(assetPath).use { BitmapFactory.decodeStream(it) } }
    Image(bitmap.asImageBitmap(), contentDescription, modifier.size(size))
}

/** A server card of the picker; the selected one is tinted. A click picks it. */
@Composable
internal fun ServerGridItemContent(
    index: Int,
    serverList: SnapshotStateList<ServerInfo>,
    prefs: SharedPreferences,
    selectedServer: MutableState<ServerInfo?>,
    customIp: MutableState<String>,
    showPicker: MutableState<Boolean>
) {
    // The index must lie within serverList, or the lookup throws.
    val server = serverList[index]
    // Data-class equality compares all four fields, so an identical entry in a reloaded list keeps
    // its tint.
    val colors = if (selectedServer.value == server) {
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    } else {
        CardDefaults.cardColors()
    }
    Card(onClick = PickServerAction(server, prefs, selectedServer, customIp, showPicker), colors = colors) {
        Text(server.name, Modifier.padding(16.dp))
    }
}

/** The picker's footer: custom-IP mode, with no server selected. */
@Composable
fun ServerGridFooter(
    prefs: SharedPreferences,
    selectedServer: MutableState<ServerInfo?>,
    showPicker: MutableState<Boolean>,
    strings: Map<String, String>,
    stringsAll: Map<String, Map<String, String>>
) {
    OutlinedButton(
        onClick = {
            selectedServer.value = null
            prefs.edit { putBoolean("pref_is_custom", true) }
            showPicker.value = false
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(normalizeBrands(translate(strings, stringsAll, "custom_ip")))
    }
}
