/*
 * Builds the settings screen as three tabs. The connection tab reads the Manager address from the
 * legacy settings preferences and writes it back only through requestConnectionApply. Both the
 * Save button and a scanned Manager QR take that path: a first or unchanged endpoint is committed
 * at once and the Retrofit client is re-initialised. A changed endpoint is parked in
 * pendingManagerConnection until the user answers the restart dialog. System back and the top-bar
 * icon share one action, which either pops the back stack with a debounce timestamp or, at the
 * root, calls the gate's exit when one is given.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.lanlavo.fastpos.checkAgainLabel
import com.lanlavo.fastpos.data.network.RetrofitClient
import com.lanlavo.fastpos.scan.LandscapeCaptureActivity
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.update.LicenseCheckOutcome
import com.lanlavo.fastpos.util.AppThemeMode
import com.lanlavo.fastpos.util.AppThemeModeSelector
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.ManagerConnectionReset
import com.lanlavo.fastpos.util.ManagerQrParser
import com.lanlavo.fastpos.util.popBackStackDebounced
import com.lanlavo.fastpos.util.popBackStackSafely
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Settings: the Manager connection (Връзка), the devices (Устройства) and the operations
 * (Операции). [onGateRecheck] and [onGateExit] are set where settings stands in for a gate
 * (no Manager address, licence blocked, connection from the login); [forceConnectionTab] opens
 * the Връзка tab whatever tab was chosen before.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    navController: NavController,
    onGateRecheck: (() -> Unit)? = null,
    onGateExit: (() -> Unit)? = null,
    forceConnectionTab: Boolean = false,
    onThemeModeChanged: (AppThemeMode) -> Unit,
    viewModel: OrdersViewModel = viewModel(),
) {
    // Holds the time of the last accepted back pop across recompositions, so handleSettingsBack
    // can debounce double presses; 0 means no pop has happened yet.
    val lastSettingsBackAt = remember { mutableLongStateOf(0L) }
    // When a gate exit is supplied, leaving the root of settings goes through it; otherwise the
    // screen pops itself.
    val onRootSettingsBack: () -> Unit = onGateExit ?: { navController.popBackStackSafely() }
    // One action serves both the system back handler and the top-bar icon, so both follow the same
    // debounce and root rule.
    val onBack = settingsBackAction(
        onRootSettingsBack = onRootSettingsBack,
        navController = navController,
        lastSettingsBackAt = lastSettingsBackAt,
    )
    BackHandler(onBack = onBack)
    // rememberSaveable keeps the chosen tab across configuration changes; Api, the first entry, is
    // the default.
    var section by rememberSaveable { mutableStateOf(SettingsSection.Api) }
    // Runs on entry only: a tab restored from the saved state gives way to Връзка.
    LaunchedEffect(forceConnectionTab) { if (forceConnectionTab) section = SettingsSection.Api }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                navigationIcon = { IconButton(onClick = onBack, content = settingsBackIcon) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The selected index is the enum ordinal, so the order of SettingsSection entries must
            // match the order in which the tabs are drawn below.
            TabRow(selectedTabIndex = section.ordinal) {
                SettingsSection.entries.forEach { s ->
                    Tab(selected = section == s, onClick = { section = s }, text = { Text(s.title) })
                }
            }
            when (section) {
                // Only the connection tab takes the navigation, the view model, the gate callbacks
                // and the theme callback; the other two tabs take nothing.
                SettingsSection.Api -> ConnectionSettingsTab(
                    navController, viewModel, onGateRecheck, onGateExit, onThemeModeChanged,
                )
                SettingsSection.Devices -> DevicesSettingsTab()
                SettingsSection.Operations -> OperationsSettingsTab()
            }
        }
    }
}

/** The Връзка tab: Manager address, QR connect, API test, offline mode, theme, diagnostics, gate buttons. */
@Composable
private fun ConnectionSettingsTab(
    navController: NavController,
    viewModel: OrdersViewModel,
    onGateRecheck: (() -> Unit)?,
    onGateExit: (() -> Unit)?,
    onThemeModeChanged: (AppThemeMode) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The connection values come from the legacy settings preferences, while the theme mode is
    // read through AppUserPreferences.prefs, a different accessor.
    val prefs = remember { AppUserPreferences.legacyAppSettings(context) }
    // Each field is read once when the tab enters composition; later edits change only this state
    // until Save or a QR connect writes them back.
    val managerIp = remember { mutableStateOf(prefs.getString("manager_ip", "").orEmpty()) }
    // An absent port shows as 18701, the same value requestConnectionApply stores when the port is
    // left empty.
    val managerPort = remember { mutableStateOf(prefs.getString("manager_port", "18701").orEmpty()) }
    val managerDatabaseName = remember { mutableStateOf(prefs.getString("manager_db_name", "").orEmpty()) }
    // A changed endpoint waiting for the user's answer in the restart dialog; null when nothing is
    // pending.
    val pendingManagerConnection = remember { mutableStateOf<PendingManagerConnection?>(null) }
    val showConnectionRestartDialog = remember { mutableStateOf(false) }
    val savedNotice = remember { mutableStateOf<String?>(null) }
    val qrApplying = remember { mutableStateOf(false) }
    val qrScanError = remember { mutableStateOf<String?>(null) }
    val apiTesting = remember { mutableStateOf(false) }
    // apiTestStrongOk and apiTestPartial choose the colour of the test message: primary when
    // strong, tertiary when partial, error otherwise.
    val apiTestStrongOk = remember { mutableStateOf(false) }
    val apiTestPartial = remember { mutableStateOf(false) }
    val apiTestMessage = remember { mutableStateOf("") }
    val themeMode = remember { mutableStateOf(AppThemeMode.fromPrefs(AppUserPreferences.prefs(context))) }
    val diagnosticExporting = remember { mutableStateOf(false) }
    val diagnosticExportError = remember { mutableStateOf<String?>(null) }
    // Shared by the Save button and the QR path, so both show the same notice after a save that
    // needs no restart.
    val onConnectionPrefsSaved = { savedNotice.value = "Настройките за връзка са запазени." }

    // A cancelled scan returns null contents and leaves without setting any error.
    val qrLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@rememberLauncherForActivityResult
        // A code the parser rejects comes back as null, shows the error below and never reaches
        // the save path.
        val parsed = ManagerQrParser.parse(raw)
        if (parsed == null) {
            qrScanError.value = "QR кодът не е от Мениджъра."
            return@rememberLauncherForActivityResult
        }
        // The apply runs in the tab's coroutine scope because it is a suspend call that can await
        // the licence check after saving.
        scope.launch {
            scanQrApply(
                parsed, qrApplying, scope, context, viewModel, navController, qrScanError,
                pendingManagerConnection, showConnectionRestartDialog, prefs, managerIp, managerPort,
                managerDatabaseName, onConnectionPrefsSaved,
            )
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = managerIp.value,
                onValueChange = { managerIp.value = it.trim() },
                label = managerIpLabel,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.weight(2f),
            )
            OutlinedTextField(
                value = managerPort.value,
                onValueChange = { managerPort.value = it.filter(Char::isDigit) },
                label = managerPortLabel,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
        }
        // The database name has no input field here; it comes from storage or a QR connect and is
        // shown only when it is not blank.
        if (managerDatabaseName.value.isNotBlank()) Text("База данни: ${managerDatabaseName.value}")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Save passes the current fields both as the state to update and as the new values;
            // its trailing lambda is empty, so nothing runs after onConnectionPrefsSaved.
            Button(
                onClick = {
                    savedNotice.value = null
                    requestConnectionApply(
                        context, pendingManagerConnection, showConnectionRestartDialog, viewModel, prefs,
                        managerIp, managerPort, managerDatabaseName, onConnectionPrefsSaved, navController,
                        managerIp.value, managerPort.value, managerDatabaseName.value,
                    ) {}
                },
                enabled = managerIp.value.isNotBlank(),
                content = saveButtonContent,
            )
            // The previous scan error is cleared before launching, so a cancelled scan leaves no
            // stale message.
            OutlinedButton(
                onClick = {
                    qrScanError.value = null
                    qrLauncher.launch(
                        ScanOptions().apply {
                            // The scan uses a landscape capture activity with the orientation
                            // locked.
                            setCaptureActivity(LandscapeCaptureActivity::class.java)
                            setOrientationLocked(true)
                            setPrompt("Сканирайте QR кода от Мениджъра")
                        },
                    )
                },
                enabled = !qrApplying.value,
                content = scanManagerQrButtonContent,
            )
            // apiTesting disables this button while it is set, so a second test can't start on top
            // of the first; the old message is cleared first.
            OutlinedButton(
                onClick = {
                    apiTesting.value = true
                    apiTestMessage.value = ""
                    scope.launch {
                        runApiTest(
                            context, managerIp, managerPort, managerDatabaseName,
                            apiTestStrongOk, apiTestPartial, apiTesting, apiTestMessage,
                        )
                    }
                },
                enabled = !apiTesting.value && managerIp.value.isNotBlank(),
            ) { Text(if (apiTesting.value) "Проверка…" else "Тест на API") }
        }
        // The gate's way on (check the licence again with the saved address) stays in view.
        if (onGateRecheck != null || onGateExit != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each gate button appears only when its own callback is supplied.
                onGateRecheck?.let { Button(onClick = it, content = checkAgainLabel) }
                onGateExit?.let { OutlinedButton(onClick = it) { Text("Изход") } }
            }
        }
        savedNotice.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        qrScanError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (apiTestMessage.value.isNotBlank()) {
            Text(
                apiTestMessage.value,
                color = when {
                    apiTestStrongOk.value -> MaterialTheme.colorScheme.primary
                    apiTestPartial.value -> MaterialTheme.colorScheme.tertiary
                    else -> MaterialTheme.colorScheme.error
                },
            )
        }
        OfflineSyncSection(viewModel)
        // The chosen mode updates the selector's local state first and is then passed up through
        // onThemeModeChanged.
        AppThemeModeSelector(
            themeMode = themeMode.value,
            onThemeModeSelected = {
                themeMode.value = it
                onThemeModeChanged(it)
            },
        )
        // Export needs a ComponentActivity; when the context is not one, the click does nothing
        // and the busy flag stays off.
        OutlinedButton(
            onClick = {
                val activity = context as? ComponentActivity ?: return@OutlinedButton
                diagnosticExporting.value = true
                scope.launch { runDiagnosticExport(activity, diagnosticExporting, diagnosticExportError) }
            },
            enabled = !diagnosticExporting.value,
        ) { Text(if (diagnosticExporting.value) "Експорт…" else "Експорт на диагностика") }
        diagnosticExportError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    // The dialog needs both the flag and a pending connection. Cancel clears both, while a plain
    // dismiss clears only the flag and leaves the pending value.
    val pending = pendingManagerConnection.value
    if (showConnectionRestartDialog.value && pending != null) {
        // The saved-work summary is computed once per pending connection, not on every
        // recomposition.
        val summary = remember(pending) { ManagerConnectionReset.savedWorkSummary(context) }
        AlertDialog(
            onDismissRequest = { showConnectionRestartDialog.value = false },
            title = newManagerConnectionTitle,
            text = { Text(ManagerConnectionReset.buildRestartDialogMessage(summary)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConnectionRestartDialog.value = false
                        ManagerConnectionReset.applyNewEndpointAndRestart(
                            context, pending.ip, pending.port, pending.databaseName,
                        )
                    },
                    content = confirmYesButtonContent,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showConnectionRestartDialog.value = false
                        pendingManagerConnection.value = null
                    },
                    content = cancelButtonContent,
                )
            },
        )
    }
}

/**
 * Saves a Manager address. A new endpoint where one was set before asks first (the restart dialog:
 * the caches and drafts of the old Manager are dropped); a first address, or the same one, is saved
 * at once and [afterSaveWithoutRestart] runs.
 */
internal fun requestConnectionApply(
    context: Context,
    pendingManagerConnection: MutableState<PendingManagerConnection?>,
    showConnectionRestartDialog: MutableState<Boolean>,
    viewModel: OrdersViewModel,
    prefs: SharedPreferences,
    managerIp: MutableState<String>,
    managerPort: MutableState<String>,
    managerDatabaseName: MutableState<String>,
    onConnectionPrefsSaved: () -> Unit,
    navController: NavController?,
    newIp: String,
    newPort: String,
    newDatabaseName: String,
    afterSaveWithoutRestart: () -> Unit,
) {
    val pending = PendingManagerConnection(newIp.trim(), newPort.trim(), newDatabaseName.trim(), afterSaveWithoutRestart)
    managerIp.value = pending.ip
    managerPort.value = pending.port
    managerDatabaseName.value = pending.databaseName
    // Only the IP and the port decide whether the endpoint changed; a different database name
    // alone is saved at once, without the dialog.
    if (ManagerConnectionReset.isEndpointChanged(context, pending.ip, pending.port)) {
        // The fields already show the new values, but nothing is stored yet. The dialog's confirm
        // hands them to applyNewEndpointAndRestart, and afterSaveWithoutRestart does not run on
        // this path.
        pendingManagerConnection.value = pending
        showConnectionRestartDialog.value = true
        return
    }
    // An empty port is stored as 18701. commit blocks until the values are written, so they are in
    // place when the client is rebuilt below.
    prefs.edit()
        .putString("manager_ip", pending.ip)
        .putString("manager_port", pending.port.ifEmpty { "18701" })
        .putString("manager_db_name", pending.databaseName)
        .commit()
    // The client is rebuilt on the saved address before anything calls the Manager again.
    RetrofitClient.init(context)
    // The notice and the follow-up action run only after the client has been rebuilt on the new
    // address.
    onConnectionPrefsSaved()
    pending.afterSaveWithoutRestart?.invoke()
}

/** After a QR connect that saved without restart: checks the licence on the new Manager. */
internal suspend fun qrConnectionPostAction(
    context: Context,
    viewModel: OrdersViewModel,
    navController: NavController?,
    qrScanError: MutableState<String?>,
) {
    // Any earlier scan error is cleared before the licence check, which may set a new one.
    qrScanError.value = null
    // Without a NavController the licence check is skipped entirely.
    if (navController != null) handleQrScanLicense(context, viewModel, navController, qrScanError)
}

/** The view model's licence check, awaited. */
internal suspend fun awaitLicenseCheck(context: Context, viewModel: OrdersViewModel): LicenseCheckOutcome =
    suspendCancellableCoroutine { cont ->
        viewModel.checkLicense(context) { if (cont.isActive) cont.resume(it) }
    }

/**
 * Sets the QR-in-progress flag, which disables the scan button while it is true.
 */
internal fun setQrApplying(qrApplying: MutableState<Boolean>, applying: Boolean) {
    qrApplying.value = applying
}

/** Back from settings: pops a screen (debounced against double presses); at the root, [onRootBack]. */
internal fun handleSettingsBack(onRootBack: () -> Unit, navController: NavController, lastBackAt: MutableLongState) {
    // With no previous back stack entry, settings is the start destination and popping would leave
    // nothing, so the root callback decides instead.
    if (navController.previousBackStackEntry == null) {
        onRootBack()
        return
    }
    // popBackStackDebounced takes the last accepted time and returns a pair; its second item is
    // stored as the new time for the next press.
    lastBackAt.longValue = navController.popBackStackDebounced(lastBackAt.longValue).second
}
