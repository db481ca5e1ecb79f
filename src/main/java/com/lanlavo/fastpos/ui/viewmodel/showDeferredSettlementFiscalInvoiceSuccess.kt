/*
 * Shows a non-null warning as a long Toast using appContext, then invokes onSuccess either way.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.widget.Toast

suspend fun OrdersViewModel.showDeferredSettlementFiscalInvoiceSuccess(
    warning: String?,
    onSuccess: () -> Unit,
) {
    warning?.let { Toast.makeText(appContext, it, Toast.LENGTH_LONG).show() }
    onSuccess()
}
