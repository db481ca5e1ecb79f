/*
 * Gives the revision scan field its focus back once the item picker is closed while quick scan is
 * on. A LaunchedEffect keyed on the quick-scan flag and the picker's visibility reruns whenever
 * either changes. When the picker is hidden and quick scan is enabled, it passes every focus and
 * input handle to scheduleRevisionScanRefocus.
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

/** Вернуть фокус в поле ревизии сразу после закрытия пикера. */
@Composable
internal fun RefocusRevisionScanWhenPickerHidden(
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
    // Reading showItemPicker.value as a key restarts the effect on each open and close of the
    // picker, and a close is what schedules the refocus.
    LaunchedEffect(quickScanEnabled, showItemPicker.value) {
        // While the picker is shown nothing is scheduled, so the picker keeps focus.
        if (showItemPicker.value) return@LaunchedEffect
        if (!quickScanEnabled) return@LaunchedEffect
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
