/*
 * Compose effect cleanup whose dispose does nothing, for effects that need no teardown.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
