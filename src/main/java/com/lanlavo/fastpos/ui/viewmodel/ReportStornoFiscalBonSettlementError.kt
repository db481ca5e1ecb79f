package com.lanlavo.fastpos.ui.viewmodel

/** Reports a failure loading storno fiscal-bon form data for a settlement. */
suspend fun reportStornoFiscalBonSettlementError(
    onError: (String) -> Unit,
    e: Exception,
) {
    // Falls back to the same fixed text as the load error when the message is null.
    onError(e.message ?: "Грешка при зареждане на данни за сторно.")
}
