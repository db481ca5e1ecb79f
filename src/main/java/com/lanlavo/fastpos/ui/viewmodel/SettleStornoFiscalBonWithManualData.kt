package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.util.StornoFiscalBonFormData

/**
 * Same text as the fallback in reportStornoFiscalBonWarning; keep both in step if either changes.
 */
private const val STORNO_FISCAL_BON_MANUAL_ENTRY_WARNING =
    "Не са намерени автоматични данни за оригиналната продажба. " +
        "Попълнете полетата ръчно от фискалния бон, който сторнирате."

/** Hands over the manual form data, then warns that the fields must be filled in by hand. */
suspend fun settleStornoFiscalBonWithManualData(
    onLoaded: (StornoFiscalBonFormData) -> Unit,
    manual: StornoFiscalBonFormData,
    onWarning: (String) -> Unit,
) {
    // Data is delivered before the warning, so the form is filled when the warning appears;
    // swapping the calls reverses what the user sees first.
    onLoaded(manual)
    onWarning(STORNO_FISCAL_BON_MANUAL_ENTRY_WARNING)
}
