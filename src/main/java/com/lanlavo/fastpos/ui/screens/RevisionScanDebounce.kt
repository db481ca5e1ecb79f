/*
 * Auto-submits revision scans from a built-in scanner once the input looks like a barcode and
 * holds still for 280 ms.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.delay

/** Через 280 мс отправить код, если ввод похож на штрихкод и за это время не изменился. */
@Composable
internal fun RevisionScanDebounce(
    isPosDoc: Boolean,
    quickScanEnabled: Boolean,
    hasBuiltinScanner: Boolean,
    revisionScanLatest: State<(String) -> Unit>,
    showItemPicker: MutableState<Boolean>,
    revisionScanInput: MutableState<TextFieldValue>
) {
    // The text is a key, so each keystroke cancels the pending delay and restarts the check.
    LaunchedEffect(isPosDoc, quickScanEnabled, hasBuiltinScanner, revisionScanInput.value.text) {
        // showItemPicker is read but is not a key, so opening or closing the picker alone does not
        // rerun this effect.
        if (isPosDoc || !quickScanEnabled || showItemPicker.value) return@LaunchedEffect
        if (!hasBuiltinScanner) return@LaunchedEffect
        val s = normalizeScanInput(revisionScanInput.value.text)
        val d = s.all { ch -> ch.isDigit() }
        // The input must be digits only, with length 8 or 10 to 14, so "12345" is ignored and a
        // 13-digit code passes.
        val look = d && (s.length == 13 || s.length == 8 || s.length in 10..14)
        if (!look) return@LaunchedEffect
        delay(280)
        // The current text is normalized again and submitted only if it still equals s, through
        // the callback held in revisionScanLatest at that moment.
        if (normalizeScanInput(revisionScanInput.value.text) == s) {
            revisionScanLatest.value(s)
        }
    }
}
