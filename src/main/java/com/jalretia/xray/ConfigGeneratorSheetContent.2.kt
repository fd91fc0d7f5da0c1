package com.jalretia.xray

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the sheet's inputs. The MutableState fields are shared with the caller, so writes here
 * change the caller's state directly.
 */
internal class ConfigGeneratorSheetContent(
    private val isEditable: Boolean,
    private val strings: Map<String, String>,
    private val stringsAll: Map<String, Map<String, String>>,
    private val context: Context,
    private val editorText: MutableState<String>,
    private val templateJson: String,
    private val customCfgText: MutableState<String>,
    private val showConfigEditor: MutableState<Boolean>,
) {
    /**
     * Extension on ColumnScope, so the sheet body is emitted inside the caller's column and can
     * only be called from within that scope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        val listState = rememberLazyListState()
        // Caps the list at 90% of the available height and lets it scroll, so a long template
        // keeps the buttons reachable.
        LazyColumn(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.9f)
                    .padding(16.dp),
            state = listState,
        ) {
            item {
                ConfigGeneratorHeader(
                    isEditable = isEditable,
                    strings = strings,
                    stringsAll = stringsAll,
                )
            }
            item { Spacer(Modifier.height(8.dp)) }
            item {
                ConfigGeneratorTemplateItem(
                    isEditable = isEditable,
                    context = context,
                    editorText = editorText,
                    templateJson = templateJson,
                    strings = strings,
                    stringsAll = stringsAll,
                )
            }
            item { Spacer(Modifier.height(8.dp)) }
            item {
                ConfigGeneratorActionItem(
                    editorText = editorText,
                    isEditable = isEditable,
                    customCfgText = customCfgText,
                )
            }
            item { Spacer(Modifier.height(12.dp)) }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only hides the sheet. customCfgText is left untouched, so edits in
                    // editorText are not committed.
                    TextButton(onClick = { showConfigEditor.value = false }) {
                        Text(normalizeBrands(translate(strings, stringsAll, "close")))
                    }
                    // The Save button appears only in editable mode.
                    if (isEditable) {
                        Spacer(Modifier.width(8.dp))
                        // Order matters: commit editorText into customCfgText first, confirm with
                        // a toast, then close.
                        Button(onClick = {
                            customCfgText.value = editorText.value
                            android.widget.Toast
                                .makeText(context, "Saved", android.widget.Toast.LENGTH_SHORT)
                                .show()
                            showConfigEditor.value = false
                        }) {
                            Text(normalizeBrands(translate(strings, stringsAll, "save")))
                        }
                    }
                }
            }
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}
