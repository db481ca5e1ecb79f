/*
 * Shows a caller-supplied settlement message as a short Android toast.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.widget.Toast

private fun android.content.Context.SettlementMessageToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
