/*
 * Shows the caller's message as a short Android toast on this context.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.widget.Toast

private fun android.content.Context.ReceiptMessageToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
