/*
 * Scrolls the form to its error text once the UI state holds a non-blank error, asking the
 * bring-into-view requester after a short pause.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.State
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import kotlinx.coroutines.delay

/**
 * После появления текста ошибки в [NewOrderUiState.error] прокручиваем к нему через [BringIntoViewRequester].
 */
internal class ErrorScrollEffect(
    private val state: State<NewOrderUiState>,
    private val errorBringIntoViewRequester: BringIntoViewRequester,
) {
    suspend operator fun invoke() {
        val err = state.value.error
        if (err.isNullOrBlank()) return
        delay(80)
        // An exception from bringIntoView is caught and dropped, so the effect does not fail
        // because of the scroll.
        runCatching { errorBringIntoViewRequester.bringIntoView() }
    }
}
