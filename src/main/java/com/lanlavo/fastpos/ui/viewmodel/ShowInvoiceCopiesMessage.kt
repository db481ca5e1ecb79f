/*
 * Shows the given message as a short toast on the supplied context.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.widget.Toast

fun showInvoiceCopiesMessage(ctx: Context, msg: String) {
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
