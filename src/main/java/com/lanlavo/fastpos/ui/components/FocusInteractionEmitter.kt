/*
 * Emits focus and unfocus interactions to a field's interaction source, and keeps the current
 * Focus in shared state so the later Unfocus can refer to it.
 */
package com.lanlavo.fastpos.ui.components

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState

suspend fun emitFocusInteraction(
    hasFocus: Boolean,
    fieldInteractionSource: MutableInteractionSource,
    focusInteraction: MutableState<FocusInteraction.Focus?>
) {
    if (hasFocus) {
        val interaction = FocusInteraction.Focus()
        focusInteraction.value = interaction
        fieldInteractionSource.emit(interaction)
    } else {
        // Unfocus is sent only if a Focus was stored, so a second loss of focus in a row emits
        // nothing.
        focusInteraction.value?.let { fieldInteractionSource.emit(FocusInteraction.Unfocus(it)) }
        focusInteraction.value = null
    }
}
