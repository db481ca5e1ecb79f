/*
 * Shows a short toast with a fixed Bulgarian credit-note notice, original plus copy.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.widget.Toast

fun showCreditNoteNotice(ctx: Context) {
    Toast.makeText(ctx, "Кредитно известие (Оригинал + Копие)…", Toast.LENGTH_SHORT).show()
}
