/*
 * Keeps composable lambdas as object properties, built once and reused: fixed-height spacers for
 * lazy list items and a settings icon.
 */
package com.jalretia.xray

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsMainActivityKt {
  /**
   * Needs a LazyItemScope receiver, so it fits only as item content in a lazy list; adds 24dp, the
   * largest gap here.
   */
  internal val gapAfterTitle: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
  }

  /**
   * The second argument is the content description that accessibility services read aloud for this
   * icon.
   */
  internal val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Settings, "Xray config")
  }

  internal val gapAfterServer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
  }

  internal val gapAfterIpVersion: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
  }

  internal val gapAfterPort: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(12.dp))
  }

  internal val gapAfterControls: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(12.dp))
  }
}
