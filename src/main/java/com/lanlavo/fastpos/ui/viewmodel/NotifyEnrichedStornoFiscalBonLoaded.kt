package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.util.StornoFiscalBonFormData

/** Invokes [onLoaded] with the enriched storno form data. */
suspend fun notifyEnrichedStornoFiscalBonLoaded(
    onLoaded: (StornoFiscalBonFormData) -> Unit,
    enriched: StornoFiscalBonFormData,
) {
    // Passes the enriched data through unchanged, so the callback sees exactly what the caller
    // built.
    onLoaded(enriched)
}
