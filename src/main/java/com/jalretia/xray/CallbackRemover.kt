/*
 * Disposal result that unregisters the back-press callback when its effect leaves composition.
 */
package com.jalretia.xray

import androidx.compose.runtime.DisposableEffectResult

class CallbackRemover(
    private val callback: BackHandlerCallback
) : DisposableEffectResult {
    override fun dispose() {
        callback.remove()
    }
}
