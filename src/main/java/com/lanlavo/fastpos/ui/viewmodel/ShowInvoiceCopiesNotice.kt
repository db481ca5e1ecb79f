/*
 * Shows a short toast with a fixed Bulgarian invoice notice, original plus copy.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.widget.Toast

fun showInvoiceCopiesNotice(ctx: Context) {
    Toast.makeText(ctx, "Фактура (Оригинал + Копие)…", Toast.LENGTH_SHORT).show()
}
