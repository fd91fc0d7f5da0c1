/*
 * Draws one row of a lazy language list, showing the flag, the display name and a check mark when
 * the row's code equals the current language. Tapping runs a remembered LangOptionClick, which
 * saves the choice and closes the sheet. langCode is shared with that handler, so the check mark
 * moves to the chosen row on the next recomposition.
 */
package com.jalretia.xray

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LangOptionRow(
    private val items: List<*>,
    private val prefs: SharedPreferences,
    private val langCode: MutableState<String>,
    private val showLangSheet: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        itemScope.apply {
            // items is untyped, so each entry is cast to LangOption here; an entry of any other
            // type throws ClassCastException.
            val option = items[i] as LangOption
            // Keyed on option and prefs, so the same click object is reused across recompositions
            // of this row.
            val onClick = remember(option, prefs) {
                LangOptionClick(option, prefs, langCode, showLangSheet)
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                AssetFlag(
                    assetPath = option.flagAsset,
                    size = 22.dp,
                    contentDescription = option.display + " flag",
                    modifier = Modifier.padding(end = 12.dp)
                )
                Text(option.display, style = MaterialTheme.typography.bodyLarge)
                // The weight of 1 takes up the free space and pushes the check mark to the row's
                // end.
                Spacer(Modifier.weight(1f))
                if (langCode.value == option.code) {
                    Text("✓")
                }
            }
        }
    }
}
