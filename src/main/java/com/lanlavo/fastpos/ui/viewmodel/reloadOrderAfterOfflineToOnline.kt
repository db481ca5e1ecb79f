/*
 * Reloads new-order data for the given object id, raising any id below -1, such as -7, to -1.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context

import kotlin.ranges.coerceAtLeast

internal fun OrdersViewModel.reloadOrderAfterOfflineToOnline(context: Context, objectId: Int) {
    loadNewOrderData(context, objectId.coerceAtLeast(-1))
}
