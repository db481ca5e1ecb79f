/*
 * After a QR scan, this waits for the license check and acts on its outcome. An OK check or a
 * required app update leaves the scan screen. A blocked license or missing manager settings stays
 * on screen and is shown as the scan error.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.update.LicenseCheckOutcome
import com.lanlavo.fastpos.util.popBackStackSafely

internal suspend fun handleQrScanLicense(
    context: Context,
    viewModel: OrdersViewModel,
    navController: NavController,
    qrScanError: MutableState<String?>
) {
    when (val outcome = awaitLicenseCheck(context, viewModel)) {
        is LicenseCheckOutcome.Ok -> navController.popBackStackSafely()
        is LicenseCheckOutcome.LicenseBlocked -> qrScanError.value = outcome.message
        is LicenseCheckOutcome.AppUpdateRequired -> navController.popBackStackSafely()
        // This outcome is a single object, so it is matched by equality rather than by type.
        LicenseCheckOutcome.NeedsManagerSettings ->
            qrScanError.value = "Първо въведете IP на Мениджъра."
    }
}
