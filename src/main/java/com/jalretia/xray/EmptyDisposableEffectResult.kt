/*
 * Disposal result whose dispose does nothing, for effects needing no cleanup.
 */
package com.jalretia.xray

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {
    }
}
