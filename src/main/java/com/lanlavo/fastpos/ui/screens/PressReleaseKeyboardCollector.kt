/*
 * Collects an interaction flow and shows the soft keyboard each time a press ends normally.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.FlowCollector

/**
 * После отпускания нажатия (тап) принудительно поднимаем IME.
 */
private class PressReleaseKeyboardCollector(
    private val keyboardController: SoftwareKeyboardController?,
) : FlowCollector<Interaction> {

    override suspend fun emit(interaction: Interaction) {
        // Only Release reacts, so Press and a cancelled press open nothing; a null controller
        // makes this a no-op.
        if (interaction is PressInteraction.Release) {
            keyboardController?.show()
        }
    }
}
