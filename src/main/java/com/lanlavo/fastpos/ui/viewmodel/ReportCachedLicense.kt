/*
 * Forwards the outcome derived from the cached license in the given preferences to the callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences

import com.lanlavo.fastpos.update.LicenseCheckOutcome

/** Отчита резултата от кеширания лиценз. */
internal fun OrdersViewModel.reportCachedLicense(
    context: Context,
    prefs: SharedPreferences,
    onLicenseCheckComplete: (LicenseCheckOutcome) -> Unit
) {
    // The computed outcome reaches the callback unchanged.
    onLicenseCheckComplete(licenseOutcomeFromCachedLicense(context, prefs))
}
