/*
 * Runs printerTestMessage for the selected printer on an IO thread, then clears the testing flag
 * and publishes the returned text.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanlavo.fastpos.util.DevicePreferences.ThermalPrinterEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** IO тест на термалния принтер — извън Composable функцията. */
internal suspend fun runThermalTest(
    sel: ThermalPrinterEntry,
    context: Context,
    thermalTesting: MutableState<Boolean>,
    thermalTestOk: MutableState<Boolean>,
    thermalTestMessage: MutableState<String>,
) {
    val r = withContext(Dispatchers.IO) { printerTestMessage(context, sel) }
    thermalTesting.value = false
    // Success is judged only by the text: a message starting with "Свързано" counts as connected,
    // and anything else as failure.
    thermalTestOk.value = r.startsWith("Свързано")
    thermalTestMessage.value = r
}
