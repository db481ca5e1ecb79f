/*
 * On entering composition, requests any missing startup permissions and turns the OperationGpsTag
 * preference off when location access is lacking. Both the result callback and the nothing-missing
 * branch can disable it.
 */
package com.lanlavo.fastpos.util

import android.Manifest

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

@Composable
fun RequestStartupRuntimePermissions() {
    val context = LocalContext.current

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val fineGranted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val coarseGranted = grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Disables the preference only when this result grants neither location permission and the
        // helper also reports none, for example a denied dialog with no earlier grant.
        if (!fineGranted && !coarseGranted && !OperationGpsTagHelper.hasLocationPermission(context)) {
            if (OperationGpsTagPreferences.isEnabled(context)) {
                OperationGpsTagPreferences.setEnabled(context, false)
            }
        }
    }

    LaunchedEffect(Unit) {
        val missing = StartupRuntimePermissions.missing(context)
        if (missing.isNotEmpty()) {
            launcher.launch(missing)
        } else if (OperationGpsTagPreferences.isEnabled(context) &&
            !OperationGpsTagHelper.hasLocationPermission(context)
        ) {
            // Nothing was requested, yet location is unavailable, so the preference cannot stay
            // on.
            OperationGpsTagPreferences.setEnabled(context, false)
        }
    }
}
