/*
 * Renders a captioned, height-capped grid of servers inside a column, followed by a footer row;
 * each cell is drawn by ServerGridItemContent and the footer by ServerGridFooter. The class is a
 * composable function object over ColumnScope, so the caller invokes it with its own column scope.
 * The MutableState holders for the selected server, custom IP and picker visibility are passed
 * unchanged to the cell and footer composables, so changes made there are seen by the caller.
 * Caption text is looked up through translate and then passed through normalizeBrands before
 * display.
 */
package com.jalretia.xray

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Adaptive server grid followed by a full-width footer row.
 *
 * Layout:
 * - Displays servers in a [LazyVerticalGrid] with adaptive column width.
 * - Servers whose name length reaches [longNameThreshold] span the full row.
 * - A final footer item is rendered beneath the list.
 */
internal class ConfigGeneratorUiServerGrid(
    private val prefs: SharedPreferences,
    private val strings: Map<String, String>,
    private val stringsAll: Map<String, Map<String, String>>,
    private val serverList: SnapshotStateList<ServerInfo>,
    private val longNameThreshold: Int,
    private val selectedServer: MutableState<ServerInfo?>,
    private val customIp: MutableState<String>,
    private val showPicker: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {

    /**
     * Emits four things into the caller's column, in this order: the caption, a small spacer, the
     * grid and a trailing spacer.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        columnScope.apply {
            // Local helper that closes over both constructor string maps, so every lookup hands
            // translate the active map and the all-languages map.
            fun tr(key: String): String = translate(strings, stringsAll, key)

            // Caption for the grid
            Text(
                text = normalizeBrands(tr("choose_server")),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(4.dp))

            // Only prefs and the two string maps are remember keys, so the builder lambda is
            // rebuilt only when one of them changes. serverList is read when the grid runs the
            // lambda, not when the lambda is created.
            val gridContent: LazyGridScope.() -> Unit = remember(prefs, strings, stringsAll) {
                {
                    // Each cell takes one column unless the server name is at least
                    // longNameThreshold characters long, in which case it spans the whole row.
                    // With a threshold of 20, a 24-character name fills the row and a 12-character
                    // name takes one cell. Cells receive the index and the whole list rather than
                    // the server itself.
                    items(
                        count = serverList.size,
                        span = { index ->
                            val s = serverList[index]
                            val isLong = s.name.length >= longNameThreshold
                            GridItemSpan(
                                if (isLong) maxLineSpan else 1
                            )
                        },
                        itemContent = { index ->
                            ServerGridItemContent(
                                index = index,
                                serverList = serverList,
                                prefs = prefs,
                                selectedServer = selectedServer,
                                customIp = customIp,
                                showPicker = showPicker
                            )
                        }
                    )

                    // Full-width footer row
                    item(
                        span = { GridItemSpan(maxLineSpan) },
                        content = {
                            ServerGridFooter(
                                prefs = prefs,
                                selectedServer = selectedServer,
                                showPicker = showPicker,
                                strings = strings,
                                stringsAll = stringsAll
                            )
                        }
                    )
                }
            }

            // Adaptive(160.dp) fits as many columns of at least 160dp as the width allows. With
            // 360dp of width, padding leaves 336dp, and (336 + 10) / (160 + 10) gives 2 columns.
            // The height range gives the lazy grid a finite bound inside the column, and above
            // 520dp the grid scrolls by itself.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(160.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 100.dp, max = 520.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                content = gridContent
            )

            // Keeps a gap between the grid and whatever the caller places after it.
            Spacer(Modifier.height(24.dp))
        }
    }
}
