/*
 * Reports a trade-document print result as a toast. Null shows a short success toast. Otherwise
 * the error is logged as a warning and shown after a fixed prefix in a long toast.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.util.Log
import android.widget.Toast

internal fun showTradePrintResult(tradeErr: String?, ctx: Context) {
    if (tradeErr == null) {
        Toast.makeText(ctx, "Успешен печат", Toast.LENGTH_SHORT).show()
    } else {
        Log.w("FastOrderPrint", tradeErr)
        Toast.makeText(
            ctx,
            "Фактурата е отпечатана. Грешка при търговски документ: $tradeErr",
            Toast.LENGTH_LONG
        ).show()
    }
}
