/*
 * Restores a window's saved soft input mode when a disposable effect ends, and does nothing if the
 * mode or the window is null.
 */
package com.lanlavo.fastpos.ui.components

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

class SoftInputModeRestorer(
    private val previousMode: Int?,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        if (previousMode != null && window != null) {
            window.setSoftInputMode(previousMode)
        }
    }
}
