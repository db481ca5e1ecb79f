package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.util.StornoFiscalBonFormData

/** Invokes [onLoaded] with the base storno form data. */
suspend fun notifyStornoFiscalBonLoaded(
    onLoaded: (StornoFiscalBonFormData) -> Unit,
    base: StornoFiscalBonFormData,
) {
    // Passes the base data through unchanged; no copy or validation happens here.
    onLoaded(base)
}
