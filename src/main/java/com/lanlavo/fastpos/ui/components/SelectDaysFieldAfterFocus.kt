package com.lanlavo.fastpos.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.delay

// Selects the whole days text shortly after the field gains focus.
internal suspend fun selectDaysFieldAfterFocus(
    daysHasFocus: MutableState<Boolean>,
    daysField: MutableState<TextFieldValue>
) {
    if (!daysHasFocus.value) return
    // Focus is checked only before the wait, so the selection is still applied if focus is lost
    // during it.
    delay(80)
    val v = daysField.value
    // Selects the whole text, e.g. "14" gives selection 0..2.
    daysField.value = v.copy(selection = TextRange(0, daysField.value.text.length))
}
