/*
 * Clears addedMessage on any tap. It runs inside a PointerInputScope, where detectTapGestures
 * suspends and keeps handling taps until its coroutine is cancelled.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapClearMessageHandler(
    private val addedMessage: MutableState<String?>
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = {
            addedMessage.value = null
        })
    }
}
