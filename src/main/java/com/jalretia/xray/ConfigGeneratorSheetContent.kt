/*
 * Builds the bodies of two bottom sheets in Compose: a language picker and a config editor. The
 * picker lists every option, puts a check mark on the active one, and on a tap writes the chosen
 * code to shared state and preferences, then hides the sheet. The config editor stacks a title,
 * editor actions and an editor field as separate lazy items, and all of them share the
 * `editorText` draft. Only Save copies that draft into `customCfgText`. Headings and button labels
 * are looked up with `translate` and then passed through `normalizeBrands`.
 */
package com.jalretia.xray

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.edit

// Content of the language picker bottom sheet
@Composable
internal fun ColumnScope.LangSheetContent(
    langs: List<LangOption>,
    prefs: SharedPreferences,
    strings: Map<String, String>,
    stringsAll: Map<String, Map<String, String>>,
    langCodeState: MutableState<String>,
    showLangSheetState: MutableState<Boolean>
) {
    // The heading is resolved from the "choose_language" key in the current strings, with
    // `stringsAll` passed alongside them.
    Text(
        normalizeBrands(
            translate(strings, stringsAll, "choose_language")
        ),
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.titleMedium
    )
    Spacer(Modifier.height(8.dp))
    // Remembering the list state keeps the scroll position across recompositions.
    val listState = rememberLazyListState()
    // `fillMaxHeight(0.9f)` caps the list at 90% of the sheet's available height, so a long
    // language list scrolls instead of filling the screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.9f),
        state = listState
    ) {
        // Rows follow the order of `langs`, and each row is addressed by its index.
        items(
            count = langs.size,
            itemContent = { i ->
                val opt = langs[i]
                ListItem(
                    headlineContent = { Text(opt.display) },
                    supportingContent = { Text(opt.code.uppercase()) },
                    trailingContent = {
                        val code = opt.code.lowercase()
                        if (langCodeState.value == code) {
                            // The check appears only on the row whose lowercased code equals the
                            // current `langCodeState` value, for example "en" for an option whose
                            // code is "EN".
                            Icon(Icons.Filled.Check, contentDescription = null)
                        }
                    },
                    modifier = Modifier.clickable {
                        // Steps run in order: update the state so the UI switches at once, persist
                        // the code under `MainActivity.KEY_LANG`, then close the sheet.
                        langCodeState.value = opt.code
                        prefs.edit {
                            putString(
                                MainActivity.KEY_LANG,
                                opt.code
                            )
                        }
                        showLangSheetState.value = false
                    }
                )
            }
        )
        // The trailing spacer leaves room below the last row.
        item { Spacer(Modifier.height(16.dp)) }
    }
}

/**
 * Holds everything the editor sheet needs. Because `invoke` is a `ColumnScope` extension operator,
 * callers run it as `with(instance) { invoke() }` inside a column. `editorText` is the working
 * draft and `customCfgText` is the committed value. `showConfigEditor` controls whether the sheet
 * is visible.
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
    @Composable
    operator fun ColumnScope.invoke() {
        val listState = rememberLazyListState()
        LazyColumn(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.9f)
                    .padding(16.dp),
            state = listState,
        ) {
            // Each section is its own class, built with the same shared states and rendered
            // through `with(...) { invoke() }`, so edits made through `EditorActions` and
            // `EditorField` land in the same `editorText`.
            item {
                with(ConfigGeneratorTitle(
                    isEditable = isEditable,
                    strings = strings,
                    stringsAll = stringsAll,
                )) { invoke() }
            }
            item { Spacer(Modifier.height(8.dp)) }
            item {
                with(EditorActions(
                    isEditable = isEditable,
                    context = context,
                    editorText = editorText,
                    templateJson = templateJson,
                    strings = strings,
                    stringsAll = stringsAll,
                )) { invoke() }
            }
            item { Spacer(Modifier.height(8.dp)) }
            item {
                with(EditorField(
                    editorText = editorText,
                    isEditable = isEditable,
                    customCfgText = customCfgText,
                )) { invoke() }
            }
            item { Spacer(Modifier.height(12.dp)) }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Close only hides the sheet, so unsaved edits remain in `editorText` while
                    // `customCfgText` keeps its previous value.
                    TextButton(onClick = { showConfigEditor.value = false }) {
                        Text(normalizeBrands(translate(strings, stringsAll, "close")))
                    }
                    // A read-only sheet shows only Close.
                    if (isEditable) {
                        Spacer(Modifier.width(8.dp))
                        // Save commits the draft: `editorText` is copied into `customCfgText`, a
                        // short toast is shown, and then the sheet is hidden.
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
