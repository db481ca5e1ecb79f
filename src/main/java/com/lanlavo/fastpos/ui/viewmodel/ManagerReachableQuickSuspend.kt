/*
 * Returns false at once in explicit offline mode, skipping the probe; otherwise returns what
 * probeManagerEndpointReachable reports.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.lanlavo.fastpos.util.OfflineConnectionMode

internal suspend fun managerReachableQuickSuspend(
    context: Context,

    probeManagerEndpointReachable: (Context) -> Boolean,
): Boolean {
    if (OfflineConnectionMode.isExplicitOffline(context)) return false
    return probeManagerEndpointReachable(context)
}
