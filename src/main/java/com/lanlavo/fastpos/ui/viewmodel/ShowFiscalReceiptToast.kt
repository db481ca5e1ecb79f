package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.widget.Toast

/** Shows [toastLabel] as a short toast. */
suspend fun showFiscalReceiptToast(ctx: Context, toastLabel: String) {
    // Toast must be shown on the main thread; this function does not switch dispatchers itself.
    Toast.makeText(ctx, toastLabel, Toast.LENGTH_SHORT).show()
}
