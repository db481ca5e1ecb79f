/*
 * When the DisposableEffect leaves composition or restarts on new keys, dispose removes this exact
 * observer instance from the owner's lifecycle.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Снимает observer с lifecycle владельца при уходе DisposableEffect. */
internal class LifecycleObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
