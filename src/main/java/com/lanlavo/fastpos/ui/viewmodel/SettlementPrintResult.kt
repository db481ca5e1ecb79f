/*
 * Reports a print result as a toast: null shows success, while any other text is logged as a
 * warning and shown. Does nothing when appContext is null.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.util.Log
import android.widget.Toast

internal fun OrdersViewModel.showSettlementPrintResult(err: String?) {
    val ctx = appContext ?: return
    if (err == null) {
        Toast.makeText(ctx, "Успешен печат", Toast.LENGTH_SHORT).show()
    } else {
        Log.w("FastOrderPrint", err)
        Toast.makeText(ctx, "Грешка при печат: $err", Toast.LENGTH_SHORT).show()
    }
}
