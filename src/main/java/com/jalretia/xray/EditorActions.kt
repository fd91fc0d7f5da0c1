/*
 * Renders the row under the config editor. In editable mode it shows Paste and Reset buttons that
 * overwrite the shared editorText state, and otherwise a translated hint line. Both buttons
 * replace the whole text rather than merging into it. Their labels come from PasteButtonLabel and
 * ResetButtonLabel, built from the same string maps.
 */
package com.jalretia.xray

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class EditorActions(
    private val isEditable: Boolean,
    private val context: Context,
    private val editorText: MutableState<String>,
    private val templateJson: String,
    private val strings: Map<String, String>,
    private val stringsAll: Map<String, Map<String, String>>
) {
    @Composable
    fun LazyItemScope.invoke() {
        if (isEditable) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                // Reads only the first clip item; coerceToText turns non-text clips into text
                // where it can, and a missing clip or item makes the safe-call chain yield null.
                TextButton(onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val text = cm.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
                    if (text.isNullOrBlank()) {
                        Toast.makeText(context, "Clipboard is empty", Toast.LENGTH_SHORT).show()
                    } else {
                        editorText.value = text
                    }
                }) {
                    with(PasteButtonLabel(strings, stringsAll)) { invoke() }
                }
                // Reset restores templateJson unconditionally, with no confirmation.
                TextButton(onClick = { editorText.value = templateJson }) {
                    with(ResetButtonLabel(strings, stringsAll)) { invoke() }
                }
            }
        } else {
            Text(normalizeBrands(translate(strings, stringsAll, "editor_tip")), style = MaterialTheme.typography.bodySmall)
        }
    }
}
