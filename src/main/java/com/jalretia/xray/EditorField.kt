/*
 * Shows the config text in CodeEditor, editable only when isEditable is true, with its height
 * bounded between 260 and 560 dp. Each edit updates editorText, and in editable mode it also
 * updates customCfgText.
 */
package com.jalretia.xray

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class EditorField(
    private val editorText: MutableState<String>,
    private val isEditable: Boolean,
    private val customCfgText: MutableState<String>
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Reads editorText.value here, so the editor recomposes whenever that state changes, from
        // typing or from elsewhere.
        CodeEditor(
            text = editorText.value,
            onValueChange = {
                editorText.value = it
                // Only the custom config keeps the edited text
                if (isEditable) customCfgText.value = it
            },
            readOnly = !isEditable,
            modifier = Modifier.fillMaxWidth().heightIn(min = 260.dp, max = 560.dp)
        )
    }
}
