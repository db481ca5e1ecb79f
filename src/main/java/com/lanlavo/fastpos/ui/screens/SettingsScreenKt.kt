/*
 * Applies a parsed manager QR code as a connection change: a busy flag is held while the database
 * name is fetched on the IO dispatcher, then the QR's address, port and that name go to
 * requestConnectionApply. The completion lambda given to requestConnectionApply starts the
 * follow-up step in the caller's scope.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.ManagerQrParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Applies a scanned manager QR: resolves the database name off the main thread, then requests the connection change. */
internal suspend fun scanQrApply(
    parsed: ManagerQrParser.Result,
    qrApplying: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    viewModel: OrdersViewModel,
    navController: NavController?,
    qrScanError: MutableState<String?>,
    pendingManagerConnection: MutableState<PendingManagerConnection?>,
    showConnectionRestartDialog: MutableState<Boolean>,
    prefs: SharedPreferences,
    managerIp: MutableState<String>,
    managerPort: MutableState<String>,
    managerDatabaseName: MutableState<String>,
    onConnectionPrefsSaved: () -> Unit
) {
    // This is set before any work, and the finally block clears it even if the fetch or the
    // request throws.
    setQrApplying(qrApplying, true)
    try {
        val dbName = withContext(Dispatchers.IO) { fetchManagerDatabaseName(parsed) }
        // A null database name is passed on as an empty string.
        requestConnectionApply(
            context, pendingManagerConnection, showConnectionRestartDialog, viewModel, prefs,
            managerIp, managerPort, managerDatabaseName, onConnectionPrefsSaved, navController,
            parsed.managerIp, parsed.managerPort, dbName ?: ""
        ) {
            // This is launched rather than awaited, so the follow-up step runs as its own
            // coroutine and the busy flag does not wait for it.
            scope.launch { qrConnectionPostAction(context, viewModel, navController, qrScanError) }
        }
    } finally {
        setQrApplying(qrApplying, false)
    }
}
