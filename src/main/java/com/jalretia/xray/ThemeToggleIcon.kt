/*
 * Shows the icon of the mode that a toggle would switch to: a sun while dark mode is on, and a
 * bedtime icon while it is off.
 */
package com.jalretia.xray

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun ThemeToggleIcon(
    darkMode: Boolean
) {
    if (darkMode) {
        Icon(
            Icons.Filled.WbSunny,
            contentDescription = "Light mode"
        )
    } else {
        Icon(
            Icons.Filled.Bedtime,
            contentDescription = "Dark mode"
        )
    }
}
