/*
 * Resolves the offline license outcome and hands it to onResult.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences

import com.lanlavo.fastpos.update.LicenseCheckOutcome

internal suspend fun OrdersViewModel.checkLicenseOffline(
    context: Context,
    prefs: SharedPreferences?,
    onResult: (LicenseCheckOutcome) -> Unit
) {
    // prefs must be non-null, because a null value throws NullPointerException before onResult is
    // ever called.
    onResult(
        resolveExplicitOfflineLicenseOutcome(
            context = context,
            prefs = prefs!!
        )
    )
}
