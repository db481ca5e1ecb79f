/*
 * Does the same as reportCachedLicense, but keeps the cached outcome in a local before passing it
 * on.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences

import com.lanlavo.fastpos.update.LicenseCheckOutcome

/**
 * Извиква `onLicenseCheckComplete` след `licenseOutcomeFromCachedLicense`.
 */
internal fun OrdersViewModel.reportCachedLicenseChecked(
    context: Context,
    prefs: SharedPreferences,
    onLicenseCheckComplete: (LicenseCheckOutcome) -> Unit
) {
    // Computed fully before the callback runs.
    val cached = licenseOutcomeFromCachedLicense(context, prefs)
    onLicenseCheckComplete(cached)
}
