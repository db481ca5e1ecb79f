/*
 * Orders storno credit sale picks with the latest document date first.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal val OrdersViewModel.stornoCreditDocDateDescending: Comparator<StornoCreditSalePickUi>
    get() = compareByDescending { it.docDate ?: "" }
