/*
 * Hosts the app's Compose UI in a landscape-locked activity and puts it behind a license check.
 * The activity initializes the network client, asks the shared OrdersViewModel for a silent master
 * refresh when the default network gains internet, and has it persist offline nomenclature on
 * every stop. FastPosRoot holds one gate outcome state. Null shows a loading screen,
 * NeedsManagerSettings, AppUpdateRequired and LicenseBlocked each show a gate with its own
 * NavController, and Ok shows the login graph and then the main graph. Theme mode lives in Compose
 * state and is written to preferences on each change, and one activity-scoped OrdersViewModel
 * serves every route.
 */
package com.lanlavo.fastpos

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastpos.data.network.RetrofitClient
import com.lanlavo.fastpos.ui.screens.DeliveryOperationScreen
import com.lanlavo.fastpos.ui.screens.FiscalDeviceScreen
import com.lanlavo.fastpos.ui.screens.InvoicingScreen
import com.lanlavo.fastpos.ui.screens.OrderDocumentKind
import com.lanlavo.fastpos.ui.screens.OrderDocumentScreen
import com.lanlavo.fastpos.ui.screens.OrdersListScreen
import com.lanlavo.fastpos.ui.screens.PosOperationScreen
import com.lanlavo.fastpos.ui.screens.RevisionOperationScreen
import com.lanlavo.fastpos.ui.screens.SaleOperationScreen
import com.lanlavo.fastpos.ui.screens.SalesReportsScreen
import com.lanlavo.fastpos.ui.screens.SettingsScreen
import com.lanlavo.fastpos.ui.screens.SettlementScreen
import com.lanlavo.fastpos.ui.screens.StartupUserScreen
import com.lanlavo.fastpos.ui.screens.StornoCreditOperationScreen
import com.lanlavo.fastpos.ui.screens.TransferOperationScreen
import com.lanlavo.fastpos.ui.theme.FastPosTheme
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.update.LicenseCheckOutcome
import com.lanlavo.fastpos.util.AppThemeMode
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.CameraHardwareButtonBridge
import com.lanlavo.fastpos.util.RequestStartupRuntimePermissions
import com.lanlavo.fastpos.util.SettingsDiagnostics
import com.lanlavo.fastpos.util.popBackStackSafely
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Holds the registered callback so onDestroy can unregister the same object; it is null before
     * registration and after unregistering.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // SENSOR_LANDSCAPE lets the sensor pick either landscape direction but never portrait.
        @Suppress("SourceLockedOrientationActivity")
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        super.onCreate(savedInstanceState)
        // The client is initialized before the network callback is registered, because the
        // platform can call onAvailable for the current default network right after registration,
        // and that already requests a refresh through OrdersViewModel.
        RetrofitClient.init(this)
        registerNetworkSyncCallback()
        enableEdgeToEdge()
        setContent {
            RequestStartupRuntimePermissions()
            // Remembered, so the preferences object is fetched once for the lifetime of this
            // composition.
            val appPrefs = remember { AppUserPreferences.prefs(this@MainActivity) }
            // Seeded from preferences only once. Plain remember does not survive recreation, but
            // every change is also written to preferences, so a recreated activity reads the
            // latest mode back.
            var themeMode by remember { mutableStateOf(AppThemeMode.fromPrefs(appPrefs)) }
            // Keyed on the activity, so recompositions pass the same lambda instance down to
            // FastPosRoot and the settings screens. Calling it updates the state, which re-themes
            // the UI, and stores the mode's prefValue under "app_theme_mode".
            val onThemeModeChange = remember(this@MainActivity) {
                { mode: AppThemeMode ->
                    themeMode = mode
                    AppUserPreferences.putString(this@MainActivity, "app_theme_mode", mode.prefValue)
                }
            }
            FastPosTheme(themeMode = themeMode) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    FastPosRoot(
                        activity = this@MainActivity,
                        onThemeModeChanged = onThemeModeChange,
                    )
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // ViewModelProvider(this) returns the same instance that viewModel() gives FastPosRoot,
        // because that call sits outside every NavHost destination and is therefore scoped to the
        // activity. The state the UI edited is saved each time the activity leaves the foreground.
        ViewModelProvider(this@MainActivity)[OrdersViewModel::class.java]
            .persistOfflineNomenclatureToPreferences(applicationContext)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // When the bridge handles the key, returning true keeps the event away from views and from
        // the default handling.
        if (CameraHardwareButtonBridge.handleKeyEvent(this, event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        super.onDestroy()
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Unregisters only if a callback was registered. Clearing the field afterwards keeps the
        // same callback from being unregistered twice, which ConnectivityManager rejects with an
        // exception.
        networkCallback?.let { cm.unregisterNetworkCallback(it) }
        networkCallback = null
    }

    /**
     * Follows only the system default network, so switching from mobile data to Wi-Fi reports the
     * new default through onAvailable.
     */
    private fun registerNetworkSyncCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The capabilities can be null if the network is already gone by the time they are
                // queried; then no refresh is requested.
                val caps = cm.getNetworkCapabilities(network) ?: return
                // Only networks that report the internet capability trigger a refresh, so a
                // local-only Wi-Fi without internet is ignored.
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return
                ViewModelProvider(this@MainActivity)[OrdersViewModel::class.java]
                    .requestSilentMasterRefreshIfIdle(this@MainActivity)
            }
        }
        cm.registerDefaultNetworkCallback(cb)
        networkCallback = cb
    }
}

/**
 * Decides what the whole app shows from a single gate outcome, and hands the same OrdersViewModel
 * to every gate and route.
 */
@Composable
fun FastPosRoot(
    activity: MainActivity,
    onThemeModeChanged: (AppThemeMode) -> Unit
) {
    // Called outside any NavHost, so the owner is the activity, the same one onStop and the
    // network callback resolve.
    val model: OrdersViewModel = viewModel()
    // Computed once and never recomputed. A blank or whitespace-only manager_ip counts as missing,
    // for example "  " trims to empty. An address saved later does not change this value, so the
    // settings gate rechecks by calling checkLicense directly.
    val managerIpMissing = remember {
        val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        prefs.getString("manager_ip", "").orEmpty().trim().isEmpty()
    }
    // When the address is missing, the outcome starts as NeedsManagerSettings and the loading
    // screen is skipped. Otherwise it starts as null and the loading screen stays until
    // checkLicense answers.
    val gateOutcome = remember {
        mutableStateOf<LicenseCheckOutcome?>(
            if (managerIpMissing) LicenseCheckOutcome.NeedsManagerSettings else null
        )
    }
    // Keyed on Unit, so the check runs once when FastPosRoot enters composition. It is skipped
    // entirely when the address is missing.
    LaunchedEffect(Unit) {
        if (managerIpMissing) return@LaunchedEffect
        // Each outcome the callback writes recomposes FastPosRoot into the matching branch below.
        model.checkLicense(activity) { gateOutcome.value = it }
    }

    // Copied into a local val so the `is` branches can smart-cast it and pass it as the specific
    // outcome type.
    val outcome = gateOutcome.value
    when (outcome) {
        null -> {
            // Shown at startup and on every recheck, since each recheck path sets the outcome to
            // null first.
            LicenseLoadingScreen()
        }
        LicenseCheckOutcome.NeedsManagerSettings -> {
            // Settings is the only destination here. Gate recheck sets the outcome to null, which
            // removes this NavHost and shows the loading screen until the new result arrives. Gate
            // exit finishes the activity.
            val navController = rememberNavController()
            NavHost(navController = navController, startDestination = "settings") {
                composable("settings") {
                    SettingsScreen(
                        navController = navController,
                        onGateRecheck = {
                            gateOutcome.value = null
                            model.checkLicense(activity) { gateOutcome.value = it }
                        },
                        onGateExit = { activity.finish() },
                        onThemeModeChanged = onThemeModeChanged
                    )
                }
            }
        }
        is LicenseCheckOutcome.AppUpdateRequired -> {
            // onRecheck here does not reset the outcome. The gate calls onGateReset before
            // onRecheck, so the loading screen still appears during the check.
            AppUpdateGate(
                required = outcome,
                activity = activity,
                model = model,
                onThemeModeChanged = onThemeModeChanged,
                onRecheck = { model.checkLicense(activity) { gateOutcome.value = it } },
                onGateReset = { gateOutcome.value = null }
            )
        }
        is LicenseCheckOutcome.LicenseBlocked -> {
            // Its onRecheck resets the outcome to null before checking, which replaces the whole
            // gate with the loading screen.
            LicenseBlockedGate(
                blocked = outcome,
                model = model,
                onThemeModeChanged = onThemeModeChanged,
                onRecheck = {
                    gateOutcome.value = null
                    model.checkLicense(activity) { gateOutcome.value = it }
                }
            )
        }
        is LicenseCheckOutcome.Ok -> {
            // Runs once when the Ok branch enters composition. runCatching discards any exception
            // from bindContext, so a failed bind does not stop the UI from showing.
            LaunchedEffect(Unit) {
                runCatching {
                    model.bindContext(activity)
                }
            }

            // These values are read on every recomposition of this branch, not remembered, so
            // values saved meanwhile reach the screens on the next recomposition. Missing keys
            // give object_id -1 and user_id 1.
            val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val objectId = prefs.getInt("object_id", -1)
            // Both a missing key and a stored null become an empty name.
            val objectName = prefs.getString("object_name", "") ?: ""
            val userId = prefs.getInt("user_id", 1)

            // rememberSaveable keeps the flag across activity recreation through saved instance
            // state. A cold start begins logged out.
            val isLoggedIn = rememberSaveable { mutableStateOf(false) }
            if (!isLoggedIn.value) {
                // The login graph has its own NavController. Setting isLoggedIn removes this
                // NavHost along with its back stack, and after logout a fresh one starts again at
                // user_login.
                val loginNavController = rememberNavController()
                NavHost(navController = loginNavController, startDestination = "user_login") {
                    composable("user_login") {
                        StartupUserScreen(
                            model = model,
                            navController = loginNavController,
                            onLoginSuccess = { isLoggedIn.value = true },
                            onOpenConnectionSettings = { loginNavController.navigate("settings_connection") },
                            onOpenFullSettings = { loginNavController.navigate("settings") }
                        )
                    }
                    // Opens settings on the connection tab. Both recheck and exit just pop back to
                    // the login screen and do not run a license check.
                    composable("settings_connection") {
                        SettingsScreen(
                            navController = loginNavController,
                            onGateRecheck = { loginNavController.popBackStackSafely() },
                            onGateExit = { loginNavController.popBackStackSafely() },
                            forceConnectionTab = true,
                            onThemeModeChanged = onThemeModeChanged
                        )
                    }
                    // Full settings, reached from login. Only the exit callback is supplied, and
                    // it pops back to login.
                    composable("settings") {
                        SettingsScreen(
                            navController = loginNavController,
                            onGateExit = { loginNavController.popBackStackSafely() },
                            onThemeModeChanged = onThemeModeChanged
                        )
                    }
                }
            } else {
                // Created when the logged-in branch enters composition, so each login starts at
                // "orders" with an empty back stack.
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = "orders") {
                    composable("orders") {
                        // Logging out flips the flag, which swaps this whole graph back to the
                        // login graph.
                        OrdersListScreen(
                            navController = navController,
                            model = model,
                            onLogout = { isLoggedIn.value = false }
                        )
                    }
                    // Every operation screen gets the same defaults read above. For example, with
                    // no object_id stored, each one receives -1.
                    composable("new_operations/pos") {
                        PosOperationScreen(
                            navController = navController,
                            viewModel = model,
                            defaultObjectId = objectId,
                            defaultObjectName = objectName,
                            defaultUserId = userId
                        )
                    }
                    composable("new_operations/storno_credit") {
                        StornoCreditOperationScreen(
                            navController = navController,
                            viewModel = model,
                            defaultObjectId = objectId,
                            defaultObjectName = objectName,
                            defaultUserId = userId
                        )
                    }
                    composable("new_operations/sale") {
                        SaleOperationScreen(
                            navController = navController,
                            viewModel = model,
                            defaultObjectId = objectId,
                            defaultObjectName = objectName,
                            defaultUserId = userId
                        )
                    }
                    composable("new_operations/delivery") {
                        DeliveryOperationScreen(
                            navController = navController,
                            viewModel = model,
                            defaultObjectId = objectId,
                            defaultObjectName = objectName,
                            defaultUserId = userId
                        )
                    }
                    composable("new_operations/transfer") {
                        TransferOperationScreen(
                            navController = navController,
                            viewModel = model,
                            defaultObjectId = objectId,
                            defaultObjectName = objectName,
                            defaultUserId = userId
                        )
                    }
                    composable("new_operations/revision") {
                        RevisionOperationScreen(
                            navController = navController,
                            viewModel = model,
                            defaultObjectId = objectId,
                            defaultObjectName = objectName,
                            defaultUserId = userId
                        )
                    }
                    // The kinds without a wrapper screen open the document screen with their kind.
                    for ((route, kind) in listOf(
                        "new_operations/transfer_request" to OrderDocumentKind.TransferRequest,
                        "new_operations/write_off" to OrderDocumentKind.WriteOff,
                        "new_operations/labels" to OrderDocumentKind.Labels,
                    )) {
                        // Each iteration's lambda captures its own route and kind, so
                        // "new_operations/write_off" opens OrderDocumentScreen with WriteOff. The
                        // positional order is kind, navController, model, objectId, objectName,
                        // userId.
                        composable(route) { OrderDocumentScreen(kind, navController, model, objectId, objectName, userId) }
                    }
                    // The reports, settlements and invoicing screens get the model but not the
                    // stored object and user defaults.
                    composable("sales_reports") {
                        SalesReportsScreen(navController = navController, viewModel = model)
                    }
                    composable("settlements") {
                        SettlementScreen(
                            navController = navController,
                            model = model
                        )
                    }
                    composable("invoicing") {
                        InvoicingScreen(
                            navController = navController,
                            model = model
                        )
                    }
                    // The fiscal device screen gets only navigation and no view model.
                    composable("fiscal_device") {
                        FiscalDeviceScreen(navController = navController)
                    }
                    // Settings in the main graph has no gate callbacks and is left by navigating
                    // back.
                    composable("settings") {
                        SettingsScreen(navController = navController, onThemeModeChanged = onThemeModeChanged)
                    }
                }
            }
        }
    }
}

/**
 * Stateless, and shown only while the gate outcome is null.
 */
@Composable
private fun LicenseLoadingScreen() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator()
            Text(
                text = "Проверка на лиценз...",
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/**
 * Shows the message from the update outcome, with actions to download the update, recheck, or open
 * settings. Busy and error state are remembered here, so they reset whenever the gate leaves
 * composition.
 */
@Composable
private fun AppUpdateGate(
    required: LicenseCheckOutcome.AppUpdateRequired,
    activity: MainActivity,
    model: OrdersViewModel,
    onThemeModeChanged: (AppThemeMode) -> Unit,
    onRecheck: () -> Unit,
    onGateReset: () -> Unit
) {
    // Изолиран NavController кара само гейта за обновяване; „Настройки“ не остава в главния граф.
    val navController = rememberNavController()
    // This scope is cancelled when the gate leaves composition, and an unfinished download
    // coroutine is cancelled with it.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val installError = remember { mutableStateOf<String?>(null) }

    NavHost(navController = navController, startDestination = "app_update") {
        composable("app_update") {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "Налична е нова версия",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Text(
                            text = required.message,
                            textAlign = TextAlign.Center
                        )
                        // Shown only when non-null. downloadAndInstallUpdate clears it at the
                        // start of each attempt.
                        installError.value?.let { err ->
                            Text(
                                text = err,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                        // Disabled while busy, so a second tap cannot start a parallel download.
                        Button(
                            onClick = {
                                scope.launch {
                                    // downloadAndInstallUpdate receives the busy and error
                                    // states, so it decides when the button is enabled again and
                                    // what error text is shown.
                                    downloadAndInstallUpdate(activity, busy, installError)
                                }
                            },
                            enabled = !busy.value
                        ) {
                            // The label follows the busy state, switching to the downloading text
                            // while the download runs.
                            Text(if (busy.value) "Теглене\u2026" else "Изтегли от Мениджъра")
                        }
                        // Resetting first sets the outcome to null, which replaces this gate with
                        // the loading screen. The result of the recheck then picks the next
                        // screen.
                        OutlinedButton(
                            onClick = {
                                onGateReset()
                                onRecheck()
                            }
                        ) {
                            Text("Проверка на лиценз / сървъра")
                        }
                        // Pushes settings onto this gate's own graph, and back returns to the
                        // update card.
                        OutlinedButton(
                            onClick = { navController.navigate("settings") }
                        ) {
                            Text("Настройки")
                        }
                    }
                }
            }
        }
        // No gate callbacks are passed, so leaving settings relies on back navigation within this
        // graph.
        composable("settings") {
            SettingsScreen(
                navController = navController,
                onThemeModeChanged = onThemeModeChanged
            )
        }
    }
}

/**
 * Shows the blocked message with a recheck action and a settings route, inside its own navigation
 * graph.
 */
@Composable
private fun LicenseBlockedGate(
    blocked: LicenseCheckOutcome.LicenseBlocked,
    model: OrdersViewModel,
    onThemeModeChanged: (AppThemeMode) -> Unit,
    onRecheck: () -> Unit
) {
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = "blocked") {
        composable("blocked") {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "Достъпът е блокиран",
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = blocked.message,
                            textAlign = TextAlign.Center
                        )
                        // Calls onRecheck directly, which removes this gate and shows the loading
                        // screen until a new outcome arrives.
                        Button(onClick = onRecheck) {
                            Text("Провери отново")
                        }
                        OutlinedButton(onClick = { navController.navigate("settings") }) {
                            Text("Настройки")
                        }
                    }
                }
            }
        }
        composable("settings") {
            // Recomputed from the blocked message each time this route composes. When the message
            // looks like a manager connectivity problem, settings opens on the connection tab.
            val likelyManagerConnectivityMessage =
                SettingsDiagnostics.isLikelyManagerConnectivityMessage(blocked.message)
            // Recheck pops back to "blocked" first and then runs the check, which swaps the gate
            // for the loading screen. Exit only pops back to the blocked card.
            SettingsScreen(
                navController = navController,
                onGateRecheck = {
                    navController.popBackStackSafely()
                    onRecheck()
                },
                onGateExit = { navController.popBackStackSafely() },
                forceConnectionTab = likelyManagerConnectivityMessage,
                onThemeModeChanged = onThemeModeChanged
            )
        }
    }
}
