/*
 * Schedules a refocus of the revision scan field whenever quick scan is on and the item picker is
 * hidden. It uses the same keys and the same hand-off to scheduleRevisionScanRefocus as
 * RefocusRevisionScanWhenPickerHidden. Turning quick scan on with the picker already closed also
 * triggers it.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.widget.EditText

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.CoroutineScope

/** Вернуть фокус в поле сканирования ревизии, если быстрое сканирование включено и пикер закрыт. */
@Composable
internal fun RefocusRevisionScanWhenQuickScanIdle(
    quickScanEnabled: Boolean,
    showItemPicker: MutableState<Boolean>,
    isPosDoc: Boolean,
    coroutineScope: CoroutineScope,
    context: Context,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    revisionScanFocusRequester: FocusRequester,
    useHardwareQuickScanInput: Boolean,
    quickScanHardwareEditText: MutableState<EditText?>,
    revisionScanInput: MutableState<TextFieldValue>
) {
    // Switching quick scan on or off, or toggling the picker, cancels any running body and starts
    // a new one.
    LaunchedEffect(quickScanEnabled, showItemPicker.value) {
        // Both guards are merged here, so a refocus is scheduled only when quick scan is enabled
        // and the picker is closed at the same time.
        if (!quickScanEnabled || showItemPicker.value) return@LaunchedEffect
        scheduleRevisionScanRefocus(
            isPosDoc,
            coroutineScope,
            context,
            keyboardController,
            focusManager,
            revisionScanFocusRequester,
            useHardwareQuickScanInput,
            quickScanHardwareEditText,
            revisionScanInput
        )
    }
}
