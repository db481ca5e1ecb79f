/*
 * Runs a two-step user login for the configured object: choose a user from a list loaded from the
 * manager, then submit a password or card number, or do both at once with one "user code;card
 * number" quick scan. Every step reads and writes one SwitchUserDialogState. loadLoginUsers fills
 * the list, loading and error fields, applyQuickUserLoginScan resolves a user code into
 * selectedId, and applyUserLogin sends the switch request, applies the returned config and calls
 * onSuccess. UserLoginFlow routes typed text, camera scans, a hardware scan trigger, a Bluetooth
 * SPP reader and bursts from a built-in scanner to those functions, based on state.step and the
 * scanner_input_mode preference. The applying flag is set before a request starts and cleared in
 * finally, and both submit paths return early while it is set, so repeated scans during a login
 * are dropped.
 */
package com.lanlavo.fastpos.ui.screens

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.lanlavo.fastpos.data.model.UserForObjectDTO
import com.lanlavo.fastpos.data.network.RetrofitClient
import com.lanlavo.fastpos.device.BluetoothSppBarcodeReader
import com.lanlavo.fastpos.scan.LandscapeCaptureActivity
import com.lanlavo.fastpos.ui.components.CameraHardwareScanTriggerEffect
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.ScannerPreferences
import com.lanlavo.fastpos.util.SettingsDiagnostics
import com.lanlavo.fastpos.util.isConfiguredManagerReachable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Премахва еол и служебни символи за скенер (RS/GS), крайни интервали. */
fun normalizeCredentialInput(s: String): String = buildString(s.length) {
    // Control characters are removed wherever they occur, not only at the end, and trimming
    // happens after that removal; for example "  12;34\r\n" becomes "12;34".
    for (c in s) {
        when (c) {
            '\r', '\n', '\u001E', '\u001D' -> Unit
            else -> append(c)
        }
    }
}.trim()

/**
 * Splits at the first ';' only, so "007;123456" gives user code "007" and card "123456", and
 * "1;2;3" gives "1" and "2;3"; input with no separator, or with the separator first or last,
 * returns null.
 */
fun parseUserLoginQuickScan(raw: String): ParsedUserLoginQuickScan? {
    val n = normalizeCredentialInput(raw)
    if (n.isEmpty()) return null
    val idx = n.indexOf(';')
    // An idx of -1 (no separator) and an idx of 0 (empty user code) are both rejected here, and so
    // is a separator in the last position, as in "12;".
    if (idx <= 0 || idx >= n.length - 1) return null
    val userCode = n.substring(0, idx).trim()
    val cardNumber = n.substring(idx + 1).trim()
    if (userCode.isEmpty() || cardNumber.isEmpty()) return null
    return ParsedUserLoginQuickScan(userCode = userCode, cardNumber = cardNumber)
}

/**
 * The first user whose trimmed code equals the given code, ignoring case, wins. Only if none
 * matches are leading zeros stripped from both sides: a scanned "0042" finds a user coded "42",
 * but a scanned "42" never reaches the fallback, because stripping does not change it.
 */
fun findUserForObjectByCode(
    users: List<UserForObjectDTO>,
    userCode: String,
): UserForObjectDTO? {
    val code = userCode.trim()
    if (code.isEmpty()) return null
    return users.firstOrNull { it.code.trim().equals(code, ignoreCase = true) }
        ?: run {
            val stripped = code.trimStart('0')
            // The fallback is skipped when stripping removes nothing (the exact pass already
            // covered that case) and when the code is all zeros (stripping would leave an empty
            // string).
            if (stripped.isNotEmpty() && stripped != code) {
                users.firstOrNull { it.code.trim().trimStart('0').equals(stripped, ignoreCase = true) }
            } else {
                null
            }
        }
}

/**
 * Checks run in a fixed order: an in-flight login is ignored silently, then the scan format is
 * checked, then the user list must be loaded and non-empty, then the code must match a user. Only
 * after all of these does it select the user and hand the card number to applyUserLogin.
 */
fun applyQuickUserLoginScan(
    state: SwitchUserDialogState,
    prefs: SharedPreferences,
    viewModel: OrdersViewModel,
    context: Context,
    scope: CoroutineScope,
    raw: String,
    onSuccess: () -> Unit
) {
    if (state.applying) return
    val parsed = parseUserLoginQuickScan(raw) ?: run {
        state.error = "Невалиден код. Очаква се: код на потребител;номер на карта"
        return
    }
    // Tested before the list is checked for emptiness, so a scan that arrives during a load gets
    // "please wait" instead of a misleading "no users".
    if (state.loading) {
        state.error = "Изчакайте зареждането на потребителите."
        return
    }
    if (state.list.isEmpty()) {
        // Any error already set, such as an HTTP failure or an unreachable manager, is kept rather
        // than replaced by the generic message.
        state.error = state.error ?: "Няма потребители с право да работят в обекта."
        return
    }
    val user = findUserForObjectByCode(state.list, parsed.userCode)
    if (user == null) {
        state.error = "Не е намерен потребител с код „${parsed.userCode}\"."
        return
    }
    state.error = null
    // applyUserLogin takes its target only from selectedId, so the selection must be set before it
    // is called.
    state.selectedId = user.id
    applyUserLogin(state, prefs, viewModel, context, scope, parsed.cardNumber, onSuccess)
}

/**
 * Uses the landscape capture activity with orientation locked, so the scanner view does not rotate
 * with the device.
 */
private fun userLoginBarcodeCameraScanOptions(
    prompt: String = "Сканирай код за вход"
): ScanOptions =
    ScanOptions().apply {
        setCaptureActivity(LandscapeCaptureActivity::class.java)
        setOrientationLocked(true)
        setPrompt(prompt)
    }

/**
 * Follows the ContextWrapper chain down to the ComponentActivity behind it. It returns null when a
 * context in the chain is neither an activity nor a wrapper, which lets the caller refuse to
 * launch the camera.
 */
private fun Context.findActivity(): ComponentActivity? {
    var c: Context? = this
    while (c != null) {
        when (c) {
            is ComponentActivity -> return c
            is ContextWrapper -> c = c.baseContext
            else -> return null
        }
    }
    return null
}

/**
 * Resets the dialog to user selection synchronously, then fetches the users of object_id on the
 * given scope. loading stays true until the finally block, and the other functions use it to block
 * submits.
 */
fun loadLoginUsers(
    state: SwitchUserDialogState,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    context: Context
) {
    val oid = prefs.getInt("object_id", -1)
    state.step = SwitchUserStep.SELECT_USER
    state.credential = ""
    // object_id defaults to -1 when it is missing, so both an absent value and a non-positive
    // value stop the load with an empty list.
    if (oid <= 0) {
        state.error = "Липсва обект от настройки."
        state.list = emptyList()
        state.managerUnreachable = false
        return
    }
    state.error = null
    state.managerUnreachable = false
    state.loading = true
    val ip = prefs.getString("manager_ip", "")?.trim().orEmpty()
    // The port falls back to 18701 both when the key is absent and when the stored value is blank;
    // base is used only in the error message.
    val port = prefs.getString("manager_port", "18701")?.trim().orEmpty().ifEmpty { "18701" }
    val base = "$ip:$port"
    scope.launch {
        try {
            // Reachability is checked before the request, so an unreachable manager yields a
            // specific message and the managerUnreachable flag instead of a network exception.
            if (!SettingsDiagnostics.isConfiguredManagerReachable(context)) {
                state.managerUnreachable = true
                state.error =
                    "Няма връзка с Мениджъра на $base. Сканирайте QR кода на новия сървър или сменете IP."
                state.list = emptyList()
            } else {
                val r = withContext(Dispatchers.IO) {
                    RetrofitClient.apiService.getUsersForObject(oid)
                }
                // A null body counts as an empty list. On a non-success HTTP code the list is left
                // as it was and only the error is set.
                if (r.isSuccessful) {
                    state.list = r.body() ?: emptyList()
                    if (state.list.isEmpty()) {
                        state.error = "Няма потребители с право да работят в обекта."
                    }
                } else {
                    state.error = "Грешка: HTTP ${r.code()}"
                }
            }
        } catch (e: Exception) {
            state.error = e.message ?: e.javaClass.simpleName
            // The flag is derived both from the exception type and from the wording of its
            // message, since either can show a connectivity failure.
            state.managerUnreachable =
                SettingsDiagnostics.isNetworkOrConnectionFailure(e) ||
                    SettingsDiagnostics.isLikelyManagerConnectivityMessage(state.error)
        } finally {
            state.loading = false
        }
    }
}

/**
 * Clears the previous selection before loading, so a user chosen in an earlier session is not
 * preselected.
 */
fun openSwitchUserDialog(
    state: SwitchUserDialogState,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    context: Context
) {
    state.selectedId = null
    state.show = true
    loadLoginUsers(state, scope, prefs, context)
}

/**
 * Returns an empty string when nothing is selected. A selected id that is missing from the list,
 * or has a blank name, gives "Потребител <id>", for example "Потребител 7" for id 7.
 */
fun SwitchUserDialogState.selectedUserName(): String =
    selectedId?.let { id ->
        list.firstOrNull { it.id == id }?.name?.takeIf { it.isNotBlank() } ?: "Потребител $id"
    }.orEmpty()

fun applyUserLogin(
    state: SwitchUserDialogState,
    prefs: SharedPreferences,
    viewModel: OrdersViewModel,
    context: Context,
    scope: CoroutineScope,
    cardNumber: String,
    onSuccess: () -> Unit
) {
    // A submit while a login is running (Done, or a scanner's Enter) is dropped, as a quick scan is.
    if (state.applying) return
    // Without a selected user there is nothing to switch to, so the call returns without setting
    // an error.
    val targetId = state.selectedId ?: return
    val dev = prefs.getString("manager_device_id", "")?.trim().orEmpty()
    if (dev.isEmpty()) {
        state.error = "Липсва manager_device_id — устройството не е активирано."
        return
    }
    // The card number is normalized here as well, so scanner terminators never reach the request;
    // input that is empty after normalizing is reported as a wrong password.
    val number = normalizeCredentialInput(cardNumber)
    if (number.isEmpty()) {
        state.error = "Грешна парола"
        return
    }
    // applying is set synchronously, before the coroutine starts, so a second call in the same
    // frame is already rejected by the guard above.
    state.applying = true
    state.error = null
    scope.launch {
        try {
            val resp = withContext(Dispatchers.IO) {
                requestDeviceUserSwitch(dev, targetId, number)
            }
            val body = resp.body()
            // Success needs all three: an HTTP success, valid == true and a non-null config. Any
            // other outcome shows the body's message, then its error, then the HTTP code.
            if (resp.isSuccessful && body?.valid == true && body.config != null) {
                viewModel.applyStartupConfigForSwitchUser(context, body.config)
                onSuccess()
            } else {
                state.error = body?.message ?: body?.error ?: "Грешка: HTTP ${resp.code()}"
            }
        } catch (e: Exception) {
            state.error = e.message ?: e.javaClass.simpleName
        } finally {
            // Cleared on every outcome, success included, so the guards in both submit paths are
            // released.
            state.applying = false
        }
    }
}

/**
 * Hosts the login steps and connects each scan source to the right submit function for the current
 * step. Remembered state holds the quick-scan text, a scanner error shown in both steps, and a
 * flag marking focus that was requested by code rather than by the user.
 */
@Composable
fun UserLoginFlow(
    state: SwitchUserDialogState,
    prefs: SharedPreferences,
    viewModel: OrdersViewModel,
    context: Context,
    scope: CoroutineScope,
    active: Boolean,
    onSuccess: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The Bluetooth reader is built from the application context, so it is not bound to the
    // activity's context.
    val appContext = LocalContext.current.applicationContext
    // Read from preferences on each recomposition; the values "none", "camera", "bluetooth" and
    // "builtin" select the scanner behaviour below.
    val scannerMode = prefs.getString(
        "scanner_input_mode",
        ScannerPreferences.defaultMode()
    ) ?: ScannerPreferences.defaultMode()
    val btAddress = prefs.getString("scanner_bt_address", "").orEmpty()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    val credentialInteractionSource = remember { MutableInteractionSource() }
    val pendingProgrammaticFocus = remember { mutableStateOf(false) }
    val btScannerError = remember { mutableStateOf<String?>(null) }
    val quickLoginScan = remember { mutableStateOf("") }
    val btReader = remember(appContext) {
        BluetoothSppBarcodeReader(appContext)
    }
    val currentUserId = prefs.getInt("user_id", -1)

    // Wrapped in rememberUpdatedState so that callbacks held by long-lived effects, such as the
    // Bluetooth reader and the activity launchers, always call the latest onSuccess. It closes and
    // resets the dialog before calling onSuccess.
    val finish by rememberUpdatedState {
        state.show = false
        state.step = SwitchUserStep.SELECT_USER
        state.credential = ""
        onSuccess()
    }

    // Reads state.credential when invoked, not when remembered, so it submits whatever the field
    // holds at that moment.
    val submitLogin by rememberUpdatedState {
        applyUserLogin(state, prefs, viewModel, context, scope, state.credential, finish)
    }

    // Stores the normalized value in the field before submitting so the field shows what was sent;
    // input that is empty after normalizing is ignored.
    val tryAutoSubmitLogin by rememberUpdatedState { raw: String ->
        val n = normalizeCredentialInput(raw)
        if (n.isNotEmpty()) {
            state.credential = n
            applyUserLogin(state, prefs, viewModel, context, scope, n, finish)
        }
    }

    val submitQuickLogin by rememberUpdatedState { raw: String ->
        applyQuickUserLoginScan(state, prefs, viewModel, context, scope, raw, finish)
    }

    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result?.contents
        if (contents != null) {
            val n = normalizeCredentialInput(contents)
            if (n.isNotEmpty()) {
                // The step is read when the result arrives, so one camera launcher serves both
                // steps: in selection it acts as a quick login, and in the credential step as a
                // card number.
                when (state.step) {
                    SwitchUserStep.SELECT_USER -> {
                        quickLoginScan.value = n
                        submitQuickLogin(n)
                    }
                    SwitchUserStep.ENTER_CREDENTIAL -> tryAutoSubmitLogin(n)
                }
            }
        }
    }

    // When permission is granted, the scan starts right away, so the first tap goes straight to
    // scanning; a denial is shown in the shared scanner-error slot.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            scanLauncher.launch(userLoginBarcodeCameraScanOptions())
        } else {
            btScannerError.value = "Нужно е разрешение за камерата."
        }
    }

    val launchBarcodeCamera = {
        launchBarcodeCameraScan(context, scanLauncher, cameraPermissionLauncher, btScannerError)
    }

    // In selection the hardware trigger always opens the camera, whatever the mode, because quick
    // login needs a scan. In the credential step it does so only in camera mode, so it does not
    // compete with the other scanner modes.
    CameraHardwareScanTriggerEffect(enabled = active && state.step == SwitchUserStep.SELECT_USER) {
        launchBarcodeCamera()
    }
    CameraHardwareScanTriggerEffect(
        enabled = active &&
            state.step == SwitchUserStep.ENTER_CREDENTIAL &&
            scannerMode == "camera"
    ) {
        launchBarcodeCamera()
    }

    // Restarts whenever active, the step or the mode changes. In the credential step it focuses
    // the field so a scanner can type into it, and hides the soft keyboard that the focus would
    // bring up.
    LaunchedEffect(active, state.step, scannerMode) {
        if (!active || state.step != SwitchUserStep.ENTER_CREDENTIAL) {
            return@LaunchedEffect
        }
        // In "none" mode the field carries no focusRequester, so requestFocus must not be called.
        if (scannerMode == "none") {
            return@LaunchedEffect
        }
        delay(120)
        // Set before requesting focus, so the field's onFocusChanged handler can tell that this
        // focus came from code.
        pendingProgrammaticFocus.value = true
        focusRequester.requestFocus()
        delay(40)
        keyboardController?.hide()
    }

    LaunchedEffect(
        credentialInteractionSource,
        scannerMode,
        state.step,
    ) {
        if (state.step != SwitchUserStep.ENTER_CREDENTIAL) {
            return@LaunchedEffect
        }
        if (scannerMode == "none") {
            return@LaunchedEffect
        }
        // При скенер екранната клавиатура остава скрита при докосване на полето.
        credentialInteractionSource.interactions.collect {
            keyboardController?.hide()
        }
    }

    // Starts the Bluetooth reader only when active, in bluetooth mode with an address set, in one
    // of the two steps; any key change first stops the earlier reader through onDispose. Each scan
    // is routed by state.step at the moment it arrives.
    DisposableEffect(active, state.step, scannerMode, btAddress) {
        btScannerError.value = null
        if (
            active &&
            scannerMode == "bluetooth" &&
            btAddress.isNotBlank() &&
            (state.step == SwitchUserStep.SELECT_USER || state.step == SwitchUserStep.ENTER_CREDENTIAL)
        ) {
            btReader.start(
                btAddress,
                { raw ->
                    when (state.step) {
                        SwitchUserStep.SELECT_USER -> {
                            // The selection step normalizes here; the credential path normalizes
                            // inside tryAutoSubmitLogin.
                            val n = normalizeCredentialInput(raw)
                            if (n.isNotEmpty()) {
                                quickLoginScan.value = n
                                submitQuickLogin(n)
                            }
                        }
                        SwitchUserStep.ENTER_CREDENTIAL -> tryAutoSubmitLogin(raw)
                    }
                },
                { btScannerError.value = it },
            )
            onDispose { btReader.stop() }
        } else {
            btReader.stop()
            onDispose { }
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp, max = 480.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Read from preferences on each recomposition; a blank name is shown as a dash.
        val objectName = prefs.getString("object_name", "").orEmpty()
        Text(
            text = "Обект: ${objectName.ifBlank { "—" }}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        when (state.step) {
            SwitchUserStep.SELECT_USER -> SelectUserStepContent(
                state = state,
                currentUserId = currentUserId,
                quickLoginScan = quickLoginScan.value,
                onQuickLoginScanChange = { quickLoginScan.value = it },
                onQuickLoginSubmit = { raw ->
                    quickLoginScan.value = normalizeCredentialInput(raw)
                    submitQuickLogin(quickLoginScan.value)
                },
                onLaunchCameraScan = launchBarcodeCamera,
                scannerMode = scannerMode,
                btScannerError = btScannerError.value,
            )
            SwitchUserStep.ENTER_CREDENTIAL -> CredentialStepContent(
                state = state,
                scannerMode = scannerMode,
                keyboardController = keyboardController,
                credentialFocusRequester = focusRequester,
                credentialInteractionSource = credentialInteractionSource,
                pendingProgrammaticFocus = pendingProgrammaticFocus.value,
                onPendingFocusConsumed = { pendingProgrammaticFocus.value = false },
                onLaunchCameraScan = launchBarcodeCamera,
                btScannerError = btScannerError.value,
                onSubmit = { submitLogin() },
            )
        }
    }
}

/**
 * Clears any previous scanner error first. If the camera permission is already granted the scanner
 * opens directly; otherwise the permission request runs, and its callback in UserLoginFlow opens
 * the scanner once permission is granted.
 */
private fun launchBarcodeCameraScan(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cameraError: MutableState<String?>
) {
    cameraError.value = null
    if (context.findActivity() == null) {
        cameraError.value = "Не може да се отвори скенерът."
        return
    }
    if (ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        cameraLauncher.launch(userLoginBarcodeCameraScanOptions())
    } else {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * Returns false while a login or a load is running, while no user is selected, and while the list
 * is empty. The current user passes only with allowCurrentUser: with user_id 5, selectedId 5 and
 * allowCurrentUser false, the result is false.
 */
fun canProceedToUserLoginCredential(
    state: SwitchUserDialogState,
    prefs: SharedPreferences,
    allowCurrentUser: Boolean,
): Boolean {
    val currentUserId = prefs.getInt("user_id", -1)
    if (
        state.applying ||
        state.selectedId == null ||
        state.loading ||
        state.list.isEmpty()
    ) {
        return false
    }
    return allowCurrentUser || state.selectedId != currentUserId
}

fun canSubmitUserLoginCredential(credential: String): Boolean =
    normalizeCredentialInput(credential).isNotEmpty()

/**
 * The error and credential are cleared before the step changes, so the credential field starts
 * empty; the step change also restarts the focus effects in UserLoginFlow.
 */
fun proceedToUserLoginCredential(state: SwitchUserDialogState) {
    state.error = null
    state.credential = ""
    state.step = SwitchUserStep.ENTER_CREDENTIAL
}

fun backToUserLoginSelect(state: SwitchUserDialogState) {
    state.step = SwitchUserStep.SELECT_USER
    state.credential = ""
    state.error = null
}

/**
 * Shows the quick-login field and the list of selectable users. The quick-scan text is passed in
 * and changed through callbacks, so UserLoginFlow owns that state.
 */
@Composable
fun SelectUserStepContent(
    state: SwitchUserDialogState,
    currentUserId: Int,
    quickLoginScan: String = "",
    onQuickLoginScanChange: (String) -> Unit = {},
    onQuickLoginSubmit: (String) -> Unit = {},
    onLaunchCameraScan: () -> Unit = {},
    scannerMode: String = "none",
    btScannerError: String? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "Бърз вход: сканирай или въведи „код на потребител;Карта №“.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        val inputEnabled = !state.loading && !state.applying
        OutlinedTextField(
            value = quickLoginScan,
            onValueChange = { raw ->
                if (raw.contains('\n') || raw.contains('\r')) {
                    val n = normalizeCredentialInput(raw)
                    onQuickLoginScanChange(n)
                    if (parseUserLoginQuickScan(n) != null) {
                        onQuickLoginSubmit(n)
                    }
                } else {
                    // Lengths are compared after normalizing. For example, a change from "" to
                    // "12;3456" adds 7 characters at once and parses, so it counts as a scan and
                    // is submitted; typing one character at a time adds 1 and never submits.
                    val oldN = normalizeCredentialInput(quickLoginScan)
                    val n = normalizeCredentialInput(raw)
                    onQuickLoginScanChange(raw)
                    // Вграден скенер: рязко добавени 4+ символа се третират като сканиране.
                    if (
                        scannerMode == "builtin" &&
                        parseUserLoginQuickScan(n) != null &&
                        n.length - oldN.length >= 4
                    ) {
                        // Replaces the raw text stored just before with the normalized text, so
                        // the field matches what is submitted.
                        onQuickLoginScanChange(n)
                        onQuickLoginSubmit(n)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = inputEnabled,
            label = { Text("Бърз вход") },
            placeholder = { Text("код;номер на карта") },
            trailingIcon = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = onLaunchCameraScan,
                        enabled = !state.loading && !state.applying,
                    ) {
                        Icon(
                            imageVector = Icons.Default.QrCodeScanner,
                            contentDescription = "Сканирай",
                        )
                    }
                    if (quickLoginScan.isNotEmpty()) {
                        IconButton(
                            onClick = { onQuickLoginScanChange("") },
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Изчисти",
                            )
                        }
                    }
                }
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Go,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    if (parseUserLoginQuickScan(quickLoginScan) != null) {
                        onQuickLoginSubmit(quickLoginScan)
                    }
                },
                onGo = {
                    if (parseUserLoginQuickScan(quickLoginScan) != null) {
                        onQuickLoginSubmit(quickLoginScan)
                    }
                },
            ),
            singleLine = true,
        )

        if (btScannerError != null) {
            Text(
                text = btScannerError,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        if (state.applying) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.size(8.dp))
                Text(
                    text = "Вход…",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Status priority: while loading only the spinner shows; with an empty list an error
        // replaces the generic "no users" text; with a list, any error appears below it.
        if (state.loading) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.size(10.dp))
                Text(
                    text = "Зареждане на потребители…",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else if (state.error != null && state.list.isEmpty()) {
            Text(
                text = state.error ?: "",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        } else if (state.list.isEmpty()) {
            Text(
                text = "Няма потребители с право да работят в обекта.",
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The row and its radio button set the same selection; the current user is shown
                // in semibold, and nothing here stops them from being selected.
                items(state.list) { user ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { state.selectedId = user.id },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = state.selectedId == user.id,
                            onClick = { state.selectedId = user.id }
                        )
                        Text(
                            text = user.name?.takeIf { it.isNotBlank() } ?: "Потребител ${user.id}",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = if (user.id == currentUserId) FontWeight.SemiBold else null
                        )
                    }
                }
            }

            state.error?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Shows the selected user's name, the credential field and any errors. It emits straight into the
 * caller's Column instead of using a layout of its own.
 */
@Composable
fun CredentialStepContent(
    state: SwitchUserDialogState,
    scannerMode: String,
    keyboardController: SoftwareKeyboardController?,
    credentialFocusRequester: FocusRequester,
    credentialInteractionSource: MutableInteractionSource,
    pendingProgrammaticFocus: Boolean,
    onPendingFocusConsumed: () -> Unit,
    onLaunchCameraScan: () -> Unit,
    btScannerError: String?,
    onSubmit: () -> Unit
) {
    Text(
        text = state.selectedUserName(),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.SemiBold
    )
    Text(
        text = "Въведете парола или сканирайте QR/баркод (Потребител -> Карта №).",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    val credential = state.credential
    val revealLastChar = remember { mutableStateOf(false) }
    // Restarts on each change to the credential, which cancels the previous delay, so the last
    // character stays visible until 450 ms after the latest keystroke; an empty field hides it at
    // once.
    LaunchedEffect(credential) {
        if (credential.isEmpty()) {
            revealLastChar.value = false
        } else {
            revealLastChar.value = true
            delay(450)
            revealLastChar.value = false
        }
    }
    // A new transformation is built only when the reveal flag flips, not on every keystroke.
    val passwordTransformation = remember(revealLastChar.value) {
        LastCharBriefRevealTransformation(revealLastChar.value)
    }
    OutlinedTextField(
        value = credential,
        onValueChange = { raw ->
            if (raw.contains('\n') || raw.contains('\r')) {
                val n = normalizeCredentialInput(raw)
                state.credential = n
                if (canSubmitUserLoginCredential(n)) {
                    keyboardController?.hide()
                    onSubmit()
                }
            } else {
                // A built-in scanner burst must add at least 4 characters at once and leave at
                // least 8. For example, a change from "" to "12345678" submits, while pasting
                // "1234" does not.
                val oldN = normalizeCredentialInput(state.credential)
                val n = normalizeCredentialInput(raw)
                state.credential = raw
                // Вграден скенер: рязко добавени 4+ символа се третират като сканиране.
                if (
                    scannerMode == "builtin" &&
                    n.length >= 8 &&
                    n.length - oldN.length >= 4
                ) {
                    state.credential = n
                    onSubmit()
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (scannerMode != "none") {
                    Modifier.focusRequester(credentialFocusRequester)
                } else {
                    Modifier
                },
            )
            .onFocusChanged { fs ->
                if (
                    fs.isFocused &&
                    pendingProgrammaticFocus &&
                    scannerMode != "none"
                ) {
                    onPendingFocusConsumed()
                    keyboardController?.hide()
                }
            },
        label = { Text("Парола / Карта №") },
        trailingIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The camera button opens the camera in every mode, since the hardware trigger
                // does so only in camera mode.
                IconButton(onClick = onLaunchCameraScan) {
                    Icon(
                        imageVector = Icons.Default.QrCodeScanner,
                        contentDescription = "Сканирай с камера",
                    )
                }
                if (credential.isNotEmpty()) {
                    IconButton(onClick = { state.credential = "" }) {
                        Icon(Icons.Default.Close, contentDescription = "Изчисти")
                    }
                }
            }
        },
        visualTransformation = passwordTransformation,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                keyboardController?.hide()
                if (canSubmitUserLoginCredential(state.credential)) onSubmit()
            },
            onGo = {
                keyboardController?.hide()
                if (canSubmitUserLoginCredential(state.credential)) onSubmit()
            },
        ),
        singleLine = true,
        interactionSource = credentialInteractionSource,
    )

    if (btScannerError != null) {
        Text(
            text = btScannerError,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }

    state.error?.let {
        Text(
            text = it,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
