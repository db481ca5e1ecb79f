/*
 * Collects the search field's interaction flow and, on each completed press, brings up the soft
 * keyboard. It does this through both the registered hardware EditText and the Compose keyboard
 * controller.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.widget.EditText
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lanlavo.fastpos.ui.components.showIme
import kotlinx.coroutines.flow.FlowCollector

internal class SearchFocusCollector(
    private val keyboardController: SoftwareKeyboardController?,
    private val searchHardwareEditText: MutableState<EditText?>,
    private val context: Context
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only Release counts, so a press that is cancelled or still held does not open the
        // keyboard.
        if (value is PressInteraction.Release) {
            // With no EditText registered this step is skipped, but the controller is still asked
            // to show.
            searchHardwareEditText.value?.let { edit ->
                edit.setShowSoftInputOnFocus(true)
                showIme(context, edit)
            }
            keyboardController?.show()
        }
    }
}
