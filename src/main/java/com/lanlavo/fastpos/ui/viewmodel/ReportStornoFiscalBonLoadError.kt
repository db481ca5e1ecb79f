package com.lanlavo.fastpos.ui.viewmodel

/** Reports a failure loading storno fiscal-bon form data. */
suspend fun reportStornoFiscalBonLoadError(
    onError: (String) -> Unit,
    e: Exception,
) {
    // A null exception message falls back to a fixed Bulgarian text, so onError never gets null.
    onError(e.message ?: "Грешка при зареждане на данни за сторно.")
}
