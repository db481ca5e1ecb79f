/*
 * Suspends while the explicit offline license outcome is resolved, then passes that outcome to the
 * callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences

import com.lanlavo.fastpos.update.LicenseCheckOutcome

/**
 * Извиква `onLicenseCheckComplete` след `resolveExplicitOfflineLicenseOutcome`.
 */
internal suspend fun OrdersViewModel.reportResolvedOfflineLicense(
    context: Context,
    prefs: SharedPreferences,
    onLicenseCheckComplete: (LicenseCheckOutcome) -> Unit
) {
    // Must be called from a coroutine; the callback runs only after resolution completes.
    onLicenseCheckComplete(resolveExplicitOfflineLicenseOutcome(context, prefs))
}
