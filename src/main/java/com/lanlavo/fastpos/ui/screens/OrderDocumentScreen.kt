/*
 * Hosts one document-entry screen for every document kind, with the kind turned into a set of
 * flags that decide which buttons, panes, loaders and dialogs appear. OrdersViewModel owns the
 * document itself in newOrderState; the screen keeps only UI flags in remembered MutableState
 * objects and passes those objects to helper functions and effects so they can read and write
 * them. Every scan source (built-in, Bluetooth and bridge scanners, camera, quick-scan field, POS
 * search) ends in onScan through revisionScanLatest, which tries barcode templates before a plain
 * code lookup. Keyed effects drive loading, draft restore and save, focus, scrolling and
 * navigation, while the item picker, when open, replaces the whole layout.
 */
package com.lanlavo.fastpos.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.widget.EditText
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavController
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.lanlavo.fastpos.scan.LandscapeCaptureActivity
import com.lanlavo.fastpos.ui.components.CameraHardwareScanTriggerEffect
import com.lanlavo.fastpos.ui.components.CompactMonthDatePickerDialog
import com.lanlavo.fastpos.ui.components.MultiScannerBarcodeEffects
import com.lanlavo.fastpos.ui.components.PosNumericKeypad
import com.lanlavo.fastpos.ui.components.QuickScanBarcodeField
import com.lanlavo.fastpos.ui.viewmodel.DeliveryRequestDocUi
import com.lanlavo.fastpos.ui.viewmodel.OfflineQueueLabels
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.ui.viewmodel.TransferRequestCoverDays
import com.lanlavo.fastpos.ui.viewmodel.dismissQueuePrompt
import com.lanlavo.fastpos.ui.viewmodel.takeQueuedDocument
import com.lanlavo.fastpos.util.BarcodeCatalogIndex
import com.lanlavo.fastpos.util.DevicePreferences
import com.lanlavo.fastpos.util.OperationDraftPreferences
import com.lanlavo.fastpos.util.ScannerPreferences
import com.lanlavo.fastpos.util.TransferRequestPreferences
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The draft style (and send-later label) of each document kind. */
internal fun OrderDocumentKind.draftStyle(): String = when (this) {
    // The when has no else branch, so it must be exhaustive: adding a document kind fails to
    // compile until it gets its own string here. The string reaches loadDocumentEntry as the draft
    // style.
    OrderDocumentKind.Sale -> "sale"
    OrderDocumentKind.Pos -> "pos"
    OrderDocumentKind.StornoCredit -> "storno_credit"
    OrderDocumentKind.TransferRequest -> "transfer_request"
    OrderDocumentKind.WriteOff -> "write_off"
    OrderDocumentKind.Delivery -> "delivery"
    OrderDocumentKind.Transfer -> "transfer"
    OrderDocumentKind.Revision -> "revision"
    OrderDocumentKind.Labels -> "labels"
}

/**
 * The document screen of every kind (sale, POS, storno, delivery, transfer, ...): the client and
 * object, the quick-scan field (keyboard, hardware, Bluetooth and serial-bridge scanners, camera;
 * barcode templates with weight, lot and expiry), the item picker, the lines, note and discount,
 * and the save. POS adds the item-search field with the quantity keypad and the parked sales.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDocumentScreen(
    kind: OrderDocumentKind,
    navController: NavController,
    viewModel: OrdersViewModel,
    defaultObjectId: Int,
    defaultObjectName: String,
    defaultUserId: Int,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The State object is kept rather than delegated, so lambdas and helpers can read state.value
    // at the moment they run instead of the values captured by this composition.
    val state = viewModel.newOrderState.collectAsState()
    val offlineUi by viewModel.offlineUiState.collectAsState()
    val posQueue by viewModel.posSaleQueue.collectAsState()
    val rulePreview by viewModel.priceRulePreview.collectAsState()

    val isPosDoc = kind == OrderDocumentKind.Pos
    val isSaleDoc = kind == OrderDocumentKind.Sale
    val isStornoCreditDoc = kind == OrderDocumentKind.StornoCredit
    // Purchase documents are recognised through the kind's own isPurchaseDoc property rather than
    // by comparing with a single kind.
    val isPurchaseDoc = kind.isPurchaseDoc
    val isTransferDoc = kind == OrderDocumentKind.Transfer
    val isTransferRequestDoc = kind == OrderDocumentKind.TransferRequest
    val isRevisionDoc = kind == OrderDocumentKind.Revision
    // Sale, POS and storno share this flag: it adds the discount action to the top bar and makes
    // the stock catalog loader treat the document as one that takes goods out.
    val isSaleLikeDoc = isSaleDoc || isPosDoc || isStornoCreditDoc
    // Only sale-like and purchase documents show the partner button; on a purchase it is labelled
    // as the supplier.
    val needsPartner = isSaleLikeDoc || isPurchaseDoc

    // This becomes true once loadDocumentEntry has prepared the kind, and the draft restore effect
    // does nothing until then.
    val documentEntryPrepared = remember { mutableStateOf(false) }
    // This flag is shared by tryRestoreDraft, saveDraft (both in the effects and in the stop
    // observer) and revisionLocationPrompt, so all of them see the same restore progress.
    val draftRestoreAttempted = remember { mutableStateOf(false) }
    // Once set, this flag is cleared again 700 ms later by the effect keyed on it.
    val documentBackLocked = remember { mutableStateOf(false) }
    val showItemPicker = remember { mutableStateOf(false) }
    // A non-null value means the picker was opened for one item; when a line is then picked, the
    // picker closes on its own.
    val pickerInitialItemId = remember { mutableStateOf<Int?>(null) }
    // This is the row that a picked line replaces; it is passed to addPickedRow and is also used
    // to find the row the picker opens on.
    val replaceRowIndexAfterPicker = remember { mutableStateOf<Int?>(null) }
    val editRowIndex = remember { mutableStateOf<Int?>(null) }
    val showPartnerDialog = remember { mutableStateOf(false) }
    val partnerSearch = remember { mutableStateOf("") }
    val partnerGroupFilter = remember { mutableStateOf<Int?>(null) }
    val showLocationMenu = remember { mutableStateOf(false) }
    val showNoteDialog = remember { mutableStateOf(false) }
    val showDiscountDialog = remember { mutableStateOf(false) }
    val showRevisionExitConfirm = remember { mutableStateOf(false) }
    val requestPaneVisible = remember { mutableStateOf(false) }
    val showDeliveryRequestPickDialog = remember { mutableStateOf(false) }
    // This stays null until deliveryRequestPickLoad fills it; the dialog receives it together with
    // the matching error text.
    val deliveryRequestPickList = remember { mutableStateOf<List<DeliveryRequestDocUi>?>(null) }
    val deliveryRequestPickError = remember { mutableStateOf<String?>(null) }
    val selectedDeliveryRequestDocNums = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val showDeliveryDateDialog = remember { mutableStateOf(false) }
    val showStornoSalePickDialog = remember { mutableStateOf(false) }
    val showCustomerOrderPickDialog = remember { mutableStateOf(false) }
    val customerOrderPickList = remember { mutableStateOf<List<DeliveryRequestDocUi>?>(null) }
    val customerOrderPickError = remember { mutableStateOf<String?>(null) }
    val selectedCustomerOrderDocNums = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val showDestinationMenu = remember { mutableStateOf(false) }
    val revisionWelcomeLocationPromptShown = remember { mutableStateOf(false) }
    val showRevisionLocationDialog = remember { mutableStateOf(false) }
    val showRevisionGroupsDialog = remember { mutableStateOf(false) }
    val showRevisionOptions = remember { mutableStateOf(false) }
    // The transfer request preferences are read once per screen entry; the stored destination id
    // is compared with defaultObjectId when the stores are loaded.
    val transferRequestPrefs = remember { TransferRequestPreferences.prefs(context) }
    val transferRequestDestObjectId = remember { TransferRequestPreferences.destObjectId(transferRequestPrefs) }
    val posItemSearch = remember { mutableStateOf("") }
    // Set while a camera scan or the catalog takes over the screen, and cleared when the picker
    // closes. Its changes restart the POS search refocus effect.
    val posScanSuspendAutoFocus = remember { mutableStateOf(false) }
    val posItemSearchFocusRequester = remember { FocusRequester() }
    val posQtyText = remember { mutableStateOf("") }
    // Despite the name, this holds the text of the quick-scan field that every non-POS document
    // shows.
    val revisionScanInput = remember { mutableStateOf(TextFieldValue("")) }
    val revisionScanFocusRequester = remember { FocusRequester() }
    // QuickScanBarcodeField hands over its platform EditText through onHardwareEditTextReady, and
    // the refocus helpers then receive it.
    val quickScanHardwareEditText = remember { mutableStateOf<EditText?>(null) }
    val barcodeNoMatchMessage = remember { mutableStateOf<String?>(null) }
    // The last unmatched code and its time are kept across scans and passed to
    // revisionScanAfterDelay.
    val revisionLastNoMatchBarcode = remember { mutableStateOf<String?>(null) }
    val revisionLastNoMatchAt = remember { mutableStateOf(0L) }
    // The camera result is handed over through this state, so the scan runs in the effect keyed on
    // it rather than inside the activity-result callback.
    val pendingCameraBarcode = remember { mutableStateOf<String?>(null) }
    // The row-count effect passes this to scrollToLatestRevisionRow, so it can compare the new
    // count with the previous one.
    val previousRowsCount = remember { mutableStateOf(0) }
    val cameraError = remember { mutableStateOf<String?>(null) }
    val leftListState = rememberLazyListState()
    val posCartListState = rememberLazyListState()
    val errorBringIntoViewRequester = remember { BringIntoViewRequester() }
    val snackbarHostState = remember { SnackbarHostState() }

    // The scanner mode is read once per screen; the camera hardware trigger further down is active
    // only when it equals camera.
    val scannerMode = remember { ScannerPreferences.getMode(context) }
    // Having a built-in scanner switches the quick-scan field to hardware input, and it also
    // changes how the POS search field reacts to text.
    val hasBuiltinScanner = remember { DevicePreferences.hasEnabledScannerType(context, "builtin") }
    val useHardwareQuickScanInput = hasBuiltinScanner
    val quickScanEnabled = true
    // This is recomputed only when the kind changes. opForFlows picks the operation from the
    // purchase, revision, transfer and write-off flags, so a sale or POS document passes all four
    // as false.
    val autoQtyOneSettingOn = remember(kind) {
        OperationDraftPreferences.isAutoQtyOneSettingOn(
            context,
            OperationDraftPreferences.opForFlows(isPurchaseDoc, isRevisionDoc, isTransferDoc, kind == OrderDocumentKind.WriteOff),
            scannerMode,
        )
    }
    // A purchase takes "quantity 1" only from lot masks (effectiveAutoQtyOneForTemplateScan).
    val autoQtyOneEnabled = autoQtyOneSettingOn && !isPurchaseDoc

    // s is this composition's snapshot and serves the layout and the effect keys; code that runs
    // later, such as onScan, reads state.value instead.
    val s = state.value
    // This is true when any of the three linked lists is non-empty; both back actions receive it.
    val hasLinkedReferenceDocs = s.linkedDeliveryRequestDocuments.isNotEmpty() ||
        s.linkedCustomerOrderDocuments.isNotEmpty() || s.linkedStornoSourceDocuments.isNotEmpty()

    // A code from any scanner, the camera or the keyboard: template barcodes (weight, lot,
    // expiry, fixed codes) first, else the item codes and plain barcodes.
    val onScan: (String) -> Unit = { raw ->
        val cleaned = normalizeScanInput(raw)
        val posScanQty = posQtyText.value.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
        if (cleaned.isNotEmpty()) {
            // The quantity was parsed before this clear: a comma becomes a dot and only positive
            // values count, so "2,5" gives 2.5, while "0", "abc" or empty give null. An empty code
            // leaves the keypad text untouched.
            posQtyText.value = ""
            // The template index is built from the catalog in state.value at scan time, so a scan
            // made after the catalog loads sees the new items.
            val templateHits = BarcodeCatalogIndex.forItems(state.value.items).findTemplateMatches(cleaned)
                .map { TemplateHit(it.item, it.template, it.parsed) }
            // Template matches take precedence: the plain code lookup runs only when no template
            // matched.
            if (templateHits.isNotEmpty()) {
                handleRevisionTemplateHits(
                    templateHits, isRevisionDoc, isPosDoc, viewModel, posScanQty, autoQtyOneEnabled, autoQtyOneSettingOn,
                    isPurchaseDoc, cleaned, context, coroutineScope, keyboardController, focusManager, posScanSuspendAutoFocus,
                    posItemSearch, revisionScanInput, pickerInitialItemId, replaceRowIndexAfterPicker, showItemPicker, state,
                    revisionScanFocusRequester, useHardwareQuickScanInput, quickScanHardwareEditText,
                )
                // On POS the search field is emptied after a template hit as well.
                if (isPosDoc) setPosItemSearch(posItemSearch, "")
            } else {
                // The lookup reports through a callback, and the result is handled in a coroutine
                // on the screen's scope, which is cancelled when the screen leaves composition.
                viewModel.findItemsByCode(cleaned) { list ->
                    coroutineScope.launch {
                        revisionScanAfterDelay(
                            isPosDoc, list, cleaned, context, posScanQty, isRevisionDoc, viewModel, posScanSuspendAutoFocus,
                            barcodeNoMatchMessage, revisionLastNoMatchBarcode, revisionLastNoMatchAt, coroutineScope,
                            keyboardController, focusManager, revisionScanFocusRequester, useHardwareQuickScanInput,
                            quickScanHardwareEditText, revisionScanInput, posItemSearch, pickerInitialItemId,
                            replaceRowIndexAfterPicker, showItemPicker, autoQtyOneEnabled, autoQtyOneSettingOn, isPurchaseDoc,
                        )
                    }
                }
            }
        }
    }
    // onScan is rebuilt on every composition with fresh captures. Scanner effects, the camera
    // handoff and the POS search call it through this holder, so they always run the newest
    // version instead of the one captured when they started.
    val revisionScanLatest = rememberUpdatedState(onScan)

    // A typed POS entry: one item by its code or barcode is added, else the picker searches it.
    val submitPosEntry: (String) -> Unit = { raw ->
        val text = raw.trim()
        if (text.all { it.isDigit() } && (text.length == 8 || text.length in 10..14)) {
            // A barcode typed or sent by a scanner: the scan takes the keypad's quantity.
            setPosItemSearch(posItemSearch, "")
            // Going through the holder means the scan reads the current keypad quantity. For
            // example, "12345678" (8 digits) or a 13-digit code goes here, while 9 digits or
            // "AB12" go to the lookup below, and empty text does nothing.
            revisionScanLatest.value(text)
        } else if (text.isNotEmpty()) {
            // Text that does not look like a barcode is looked up by code, and
            // submitPosEntryAfterLookup handles the resulting list on the screen's scope.
            viewModel.findItemsByCode(text) { list ->
                coroutineScope.launch {
                    submitPosEntryAfterLookup(
                        list, text, viewModel, posItemSearch, coroutineScope, keyboardController, focusManager, isPosDoc,
                        posScanSuspendAutoFocus, revisionScanInput, pickerInitialItemId, replaceRowIndexAfterPicker, showItemPicker,
                    )
                }
            }
        }
    }

    // Contents are null when the scan is cancelled, and then nothing happens. Otherwise POS
    // auto-focus is suspended first, and then the code is handed to pendingCameraBarcode for the
    // effect to scan.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result?.contents
        if (contents != null) {
            setPosScanSuspendAutoFocus(posScanSuspendAutoFocus, true)
            writePendingCameraBarcode(pendingCameraBarcode, contents)
        }
    }
    // When permission is granted, the scanner launches right away with the same options; when it
    // is refused, the message appears in the error line under the scan row.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanLauncher.launch(documentScanOptions()) else cameraError.value = "Нужно е разрешение за камерата."
    }
    // The previous camera error is cleared first, and the permission is checked on every launch
    // rather than once.
    val launchCameraScan = {
        cameraError.value = null
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanLauncher.launch(documentScanOptions())
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    // Entry preparation runs once per kind, and it is what sets documentEntryPrepared, which the
    // draft restore waits for.
    LaunchedEffect(kind) {
        loadDocumentEntry(
            kind.name, viewModel, context, kind.draftStyle(), kind, defaultObjectId, defaultObjectName, defaultUserId,
            documentEntryPrepared,
        )
    }
    // The default location choice runs again whenever the location list grows or shrinks or the
    // selection changes.
    LaunchedEffect(s.locations.size, s.selectedLocation?.id) {
        DefaultLocationSelector(isRevisionDoc, defaultObjectId, viewModel, state).invoke()
    }
    // The stock catalog reloads for each selected location and location count; the first flag says
    // whether the document takes from the object's stock, and the second marks purchases.
    LaunchedEffect(s.selectedLocation?.id, s.locations.size) {
        // Transfers, revisions and write-offs take goods out of (or count) the object's stock too.
        SaleDeliveryCatalogLoader(isSaleLikeDoc || isTransferDoc || isRevisionDoc || kind == OrderDocumentKind.WriteOff, isPurchaseDoc, viewModel, context, state).invoke()
    }
    // Keyed on the picker flag, so the picker catalog loader runs on both opening and closing.
    LaunchedEffect(showItemPicker.value) { ItemPickerCatalogLoader(viewModel, context, showItemPicker).invoke() }
    // The restore is retried as loading finishes and the item, partner and location counts change,
    // so the draft can be matched against data that arrives in any order.
    LaunchedEffect(documentEntryPrepared.value, s.isLoading, s.items.size, s.partners.size, s.locations.size) {
        if (documentEntryPrepared.value) tryRestoreDraft(isRevisionDoc, isTransferDoc, viewModel, context, state, draftRestoreAttempted)
    }
    // The draft follows every change, so it survives the app being closed.
    LaunchedEffect(s.selectedRows, s.note, s.selectedPartner?.id, s.documentDiscountPercent, s.selectedLocation?.id) {
        // Only the keys above trigger this save; a change to any other field, such as the delivery
        // date, is saved by the stop observer below instead.
        saveDraft(viewModel, context, draftRestoreAttempted, state)
    }
    // The error Text in the right column carries errorBringIntoViewRequester, so a new error can
    // be scrolled into view.
    LaunchedEffect(s.error) { ErrorScrollEffect(state, errorBringIntoViewRequester).invoke() }
    // Keyed on the dialog flag, so the delivery requests load when the dialog opens and the loader
    // also runs when it closes.
    LaunchedEffect(showDeliveryRequestPickDialog.value) {
        deliveryRequestPickLoad(viewModel, showDeliveryRequestPickDialog, deliveryRequestPickList, deliveryRequestPickError, selectedDeliveryRequestDocNums)
    }
    // The revision location prompt waits until the restore has been tried and loading has settled;
    // revisionWelcomeLocationPromptShown is passed so the helper can track the prompt.
    LaunchedEffect(draftRestoreAttempted.value, s.isLoading, s.locations.size, s.selectedLocation?.id) {
        revisionLocationPrompt(isRevisionDoc, revisionWelcomeLocationPromptShown, draftRestoreAttempted, state, showRevisionLocationDialog)
    }
    // The arguments come from the preferences read at this composition: whether a destination is
    // set, whether it is the same as the default object, and both object names.
    LaunchedEffect(s.locations.size) {
        TransferRequestStoresLoader(
            isTransferRequestDoc, TransferRequestPreferences.isDestConfigured(transferRequestPrefs),
            transferRequestDestObjectId == defaultObjectId, defaultObjectId, viewModel, context, transferRequestDestObjectId,
            defaultObjectName, TransferRequestPreferences.destObjectName(transferRequestPrefs),
        ).invoke()
    }
    // The stored transfer partner id is synced again when the partner list changes size or the
    // selection changes.
    LaunchedEffect(s.partners.size, s.selectedPartner?.id) {
        syncTransferPartner(isTransferRequestDoc, TransferRequestPreferences.partnerId(transferRequestPrefs), viewModel, state)
    }
    // Keyed on the dialog flag, so the customer orders for this object load when the dialog opens.
    LaunchedEffect(showCustomerOrderPickDialog.value) {
        customerOrderPickLoad(
            isTransferDoc, defaultObjectId, viewModel, showCustomerOrderPickDialog, customerOrderPickList, customerOrderPickError,
            selectedCustomerOrderDocNums, state,
        )
    }
    // The pane visibility is recomputed whenever any of the three linked lists changes by
    // equality.
    LaunchedEffect(s.linkedDeliveryRequestDocuments, s.linkedCustomerOrderDocuments, s.linkedStornoSourceDocuments) {
        updateRequestPaneVisibility(state, requestPaneVisible)
    }
    // Navigation after a save is keyed on s.success and also gets the lifecycle owner and whether
    // the document is a storno.
    LaunchedEffect(s.success) {
        SubmitSuccessNavigation(viewModel, lifecycleOwner, state, context, navController, isStornoCreditDoc).invoke()
    }
    LaunchedEffect(isPosDoc) { refreshPosQueueIfNeeded(isPosDoc, viewModel, context) }
    // Each new message restarts the clearing; setting the same message again is an equal key and
    // does not restart it.
    LaunchedEffect(barcodeNoMatchMessage.value) { clearBarcodeNoMatchMessage(barcodeNoMatchMessage) }
    // The camera code is run through the newest onScan, together with the auto-focus suspension
    // flag.
    LaunchedEffect(pendingCameraBarcode.value) { runRevisionScan(revisionScanLatest, pendingCameraBarcode, posScanSuspendAutoFocus) }
    // Every change to the POS search text cancels the previous run of this effect and starts a new
    // one.
    LaunchedEffect(posItemSearch.value) {
        quickScanPosItemSearch(
            isPosDoc, quickScanEnabled, hasBuiltinScanner, revisionScanLatest, showItemPicker, showPartnerDialog,
            posScanSuspendAutoFocus, posItemSearch,
        )
    }
    // The note dialog flag is passed to the helper but is not a key, so opening only the note
    // dialog does not rerun this effect.
    LaunchedEffect(showItemPicker.value, showPartnerDialog.value, posScanSuspendAutoFocus.value) {
        focusPosItemSearchAfterScan(
            isPosDoc, hasBuiltinScanner, quickScanEnabled, keyboardController, showItemPicker, showPartnerDialog,
            showNoteDialog, posScanSuspendAutoFocus, posItemSearchFocusRequester,
        )
    }
    // The scroll runs whenever the row count changes; the helper gets both list states and picks
    // by document kind.
    LaunchedEffect(s.selectedRows.size) {
        scrollToLatestRevisionRow(quickScanEnabled, isPosDoc, leftListState, state, previousRowsCount, posCartListState)
    }
    LaunchedEffect(documentBackLocked.value) {
        if (documentBackLocked.value) {
            // A screen that could not be left takes back presses again.
            delay(700)
            // If the flag is cleared earlier, or the screen leaves composition, this coroutine is
            // cancelled before the release.
            releaseDocumentBackLock(documentBackLocked)
        }
    }
    // showSnackbar suspends until the snackbar is dismissed, so the message is consumed only
    // afterwards; a newer message cancels this run before consumeOfflineSnackbar is called.
    LaunchedEffect(offlineUi.snackbarMessage) {
        offlineUi.snackbarMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeOfflineSnackbar()
        }
    }
    // On ON_STOP the draft is saved, which also covers changes that are not keys of the draft
    // effect; the observer is removed when the screen leaves composition or the lifecycle owner
    // changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) saveDraft(viewModel, context, draftRestoreAttempted, state)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { LifecycleObserverDisposer(lifecycleOwner, observer).dispose() }
    }
    // Both helpers are composed on every pass, and their conditions go in as arguments instead of
    // the calls being made conditionally.
    RevisionScanDebounce(isPosDoc, quickScanEnabled, hasBuiltinScanner, revisionScanLatest, showItemPicker, revisionScanInput)
    RefocusRevisionScanWhenQuickScanIdle(
        quickScanEnabled, showItemPicker, isPosDoc, coroutineScope, context, keyboardController, focusManager,
        revisionScanFocusRequester, useHardwareQuickScanInput, quickScanHardwareEditText, revisionScanInput,
    )
    // While the picker is open, external scanner codes are not fed into the document. Codes run
    // through the newest onScan in a coroutine, and errors from Bluetooth or the bridge become
    // snackbars.
    MultiScannerBarcodeEffects(
        enabled = !showItemPicker.value,
        onBarcode = { code -> coroutineScope.launch { revisionScanLatest.value(code) } },
        onBluetoothError = { coroutineScope.launch { snackbarHostState.showSnackbar(it) } },
        onBridgeError = { coroutineScope.launch { snackbarHostState.showSnackbar(it) } },
    )
    // The hardware trigger opens the camera only in camera mode and only while the picker is
    // closed.
    CameraHardwareScanTriggerEffect(enabled = scannerMode == "camera" && !showItemPicker.value) { launchCameraScan() }

    // Rebuilt on every composition from the current states; the top-bar arrow builds
    // TopBarBackAction from the same arguments.
    val backAction = SystemBackAction(
        hasLinkedReferenceDocs, isPosDoc, isRevisionDoc, requestPaneVisible, showItemPicker, pickerInitialItemId,
        replaceRowIndexAfterPicker, posScanSuspendAutoFocus, showPartnerDialog, showNoteDialog, showRevisionExitConfirm,
        navController, viewModel, context, documentBackLocked,
    )
    BackHandler(onBack = backAction)

    // The picker replaces the whole screen, and the return after it skips the scaffold and every
    // dialog. The effects above were already called, so they stay active while the picker is open.
    if (showItemPicker.value) {
        // The edit row wins over the row being replaced. A negative index i stands for row -i-1,
        // so -1 opens row 0 and -3 opens row 2, and an index past the end gives no row.
        val editIndex = editRowIndex.value
        // With free price rights the line discount limit becomes 100 and price editing is allowed;
        // a document without a location uses price group 0.
        ItemPickerScreen(
            items = s.items,
            itemGroups = s.itemGroups,
            storeItems = s.storeItems,
            storeLots = s.storeLotsByItem,
            selectedRows = s.selectedRows,
            partnerItemMarkers = s.partnerItemMarkers,
            isCatalogLoading = s.isCatalogLoading || s.isLoading,
            objectPriceGroup = s.selectedLocation?.priceGroup ?: 0,
            maxLineDiscountPercent = if (OrdersViewModel.hasFreePriceRights(s.currentUserLevel)) 100.0 else s.maxDiscountPercent,
            allowPriceEdit = s.allowEditSalePrice || OrdersViewModel.hasFreePriceRights(s.currentUserLevel),
            showAvailableQuantities = s.showAvailableQuantities,
            lotPolicyMode = s.workMode,
            onItemSelected = { item, qty, price, discount, lot, lotId, end, prod, serial, _, location, _, _, _, _ ->
                viewModel.addPickedRow(item, qty, price, discount, lot, lotId, end, prod, serial, location, replaceRowIndexAfterPicker.value)
                // A picker opened for one item (a scan, a line to change) closes with its line.
                if (pickerInitialItemId.value != null) {
                    // Reset is the same as in onDismiss. A picker opened from the add button has
                    // no initial item, so it stays open for further picks.
                    showItemPicker.value = false
                    pickerInitialItemId.value = null
                    replaceRowIndexAfterPicker.value = null
                    editRowIndex.value = null
                    setPosScanSuspendAutoFocus(posScanSuspendAutoFocus, false)
                }
            },
            onDismiss = {
                showItemPicker.value = false
                pickerInitialItemId.value = null
                replaceRowIndexAfterPicker.value = null
                editRowIndex.value = null
                setPosScanSuspendAutoFocus(posScanSuspendAutoFocus, false)
            },
            onAddFavorite = { item, onResult -> viewModel.toggleFavorite(context, item, onResult) },
            isPurchaseFlow = isPurchaseDoc,
            isRevisionFlow = isRevisionDoc,
            isStornoCreditFlow = isStornoCreditDoc,
            isTransferRequestFlow = isTransferRequestDoc,
            initialEditRow = (editIndex ?: replaceRowIndexAfterPicker.value)?.let { i -> s.selectedRows.getOrNull(if (i < 0) -i - 1 else i) },
            initialItemId = pickerInitialItemId.value,
            forcedSearchQuery = posItemSearch.value,
            onForcedSearchQueryChange = { setPosItemSearch(posItemSearch, it) },
        )
        return
    }

    // The document discount is capped by maxDiscountFor. When prices include VAT the net sum is
    // already the total; otherwise VAT is added, so a net of 100 with 20 VAT shows 120.
    val netTotal = OrdersViewModel.orderNetTotal(s.selectedRows, s.documentDiscountPercent, maxDiscountFor(s))
    val total = if (s.vatIncluded) netTotal else netTotal + OrdersViewModel.orderVatTotal(s.selectedRows, s.documentDiscountPercent, maxDiscountFor(s))
    // Quantities are summed per item id, so two rows of item 7 with 2 and 3 give 5. The delegates
    // let a row tap open the picker to edit or replace that line.
    val rowsContent = OrderRowsItemContentMovable(
        items = s.selectedRows,
        deliveredQtyByGoodId = s.selectedRows.groupBy { it.item.id }.mapValues { (_, rows) -> rows.sumOf { it.quantity } },
        isTransferDoc = isTransferDoc,
        isRevisionDoc = isRevisionDoc,
        isTransferRequestDoc = isTransferRequestDoc,
        documentPriceEditAllowed = s.allowEditSalePrice,
        isSaleLikeDoc = isSaleLikeDoc,
        isSaleDoc = isSaleDoc,
        isPosDoc = isPosDoc,
        isPurchaseDoc = isPurchaseDoc,
        isStornoCreditDoc = isStornoCreditDoc,
        stornoLoadedFromSale = s.linkedStornoSourceDocuments.isNotEmpty(),
        stornoLotsFlow = false,
        viewModel = viewModel,
        pickerInitialItemIdDelegate = pickerInitialItemId,
        replaceRowIndexAfterPickerDelegate = replaceRowIndexAfterPicker,
        showItemPickerDelegate = showItemPicker,
        stateDelegate = state,
        editRowIndexDelegate = editRowIndex,
    )
    // The key joins the item id and the row index, so item 42 in row 3 becomes "42-3". It stays
    // unique when one item appears twice, but it changes when a row moves.
    val rowKey: (Int, com.lanlavo.fastpos.ui.viewmodel.OrderRow) -> Any = { index, row -> "${row.item.id}-$index" }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = { Text(if (isPosDoc) "POS продажба" else kind.title) },
                navigationIcon = {
                    IconButton(
                        onClick = TopBarBackAction(
                            hasLinkedReferenceDocs, isPosDoc, isRevisionDoc, requestPaneVisible, showItemPicker,
                            pickerInitialItemId, replaceRowIndexAfterPicker, posScanSuspendAutoFocus, showPartnerDialog,
                            showNoteDialog, showRevisionExitConfirm, navController, viewModel, context, documentBackLocked,
                        ),
                    ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
                },
                actions = {
                    IconButton(onClick = { showNoteDialog.value = true }) { Icon(Icons.Default.Edit, contentDescription = "Бележка") }
                    if (isSaleLikeDoc) {
                        // Only sale-like documents get the document discount action.
                        IconButton(onClick = { showDiscountDialog.value = true }) { Icon(Icons.Default.Percent, contentDescription = "Отстъпка") }
                    }
                },
            )
        },
    ) { padding ->
        Row(Modifier.fillMaxSize().padding(padding).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The left column takes 1.3 of 2.3 weight parts, about 57% of the width, and the right
            // column takes the rest.
            Column(Modifier.weight(1.3f).fillMaxHeight()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box {
                        OutlinedButton(onClick = { showLocationMenu.value = true }) {
                            Text("Обект: ${s.selectedLocation?.name ?: "—"}")
                            Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                        }
                        // A pick calls setLocation, which changes the selected location that the
                        // default selection and catalog effects are keyed on.
                        DropdownMenu(expanded = showLocationMenu.value, onDismissRequest = { showLocationMenu.value = false }) {
                            s.locations.forEach { loc ->
                                DropdownMenuItem(text = { Text(loc.name) }, onClick = {
                                    viewModel.setLocation(loc)
                                    showLocationMenu.value = false
                                })
                            }
                        }
                    }
                    if (needsPartner) {
                        OutlinedButton(onClick = { showPartnerDialog.value = true }) {
                            Text("${if (isPurchaseDoc) "Доставчик" else "Клиент"}: ${s.selectedPartner?.company ?: "—"}")
                        }
                    }
                    // A sale can only be picked once both a client and an object are chosen;
                    // otherwise a snackbar asks for them.
                    if (isStornoCreditDoc) {
                        OutlinedButton(onClick = {
                            if (s.selectedPartner == null || s.selectedLocation == null) {
                                coroutineScope.launch { snackbarHostState.showSnackbar("Първо избери клиент и обект.") }
                            } else {
                                showStornoSalePickDialog.value = true
                            }
                        }) { Text("От продажба") }
                    }
                    if (s.isLoading || s.isCatalogLoading) CircularProgressIndicator(Modifier.width(20.dp))
                }
                if (isRevisionDoc) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { showRevisionGroupsDialog.value = true }) { Text("Зареди от групи") }
                        OutlinedButton(onClick = { showRevisionOptions.value = true }) { Text("Опции") }
                    }
                }
                if (isTransferRequestDoc) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            s.transferDestinationLocation?.let { "Склад получател: ${it.name}" }
                                ?: "Изберете склад получател в настройките.",
                        )
                        // There is one button per cover-days entry, each disabled until a
                        // destination store is set, and the loader's message always ends up in a
                        // snackbar.
                        TransferRequestCoverDays.entries.forEach { days ->
                            OutlinedButton(
                                onClick = {
                                    viewModel.loadTransferRequestSuggestions(days) { _, _, msg ->
                                        coroutineScope.launch { snackbarHostState.showSnackbar(msg) }
                                    }
                                },
                                enabled = s.transferDestinationLocation != null,
                            ) { Text(days.label) }
                        }
                    }
                }
                if (isTransferDoc) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box {
                            OutlinedButton(onClick = { showDestinationMenu.value = true }) {
                                Text("Обект (целеви): ${s.transferDestinationLocation?.name ?: "—"}")
                                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                            }
                            DropdownMenu(expanded = showDestinationMenu.value, onDismissRequest = { showDestinationMenu.value = false }) {
                                // The current source object is left out, so this menu cannot set
                                // the destination to the same object.
                                s.locations.filter { it.id != s.selectedLocation?.id }.forEach { loc ->
                                    DropdownMenuItem(text = { Text(loc.name) }, onClick = {
                                        viewModel.setTransferDestination(loc)
                                        showDestinationMenu.value = false
                                    })
                                }
                            }
                        }
                        OutlinedButton(onClick = { showCustomerOrderPickDialog.value = true }) { Text("Поръчки") }
                    }
                }
                if (isPurchaseDoc) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Supplier requests are only offered once a supplier is chosen.
                        OutlinedButton(onClick = {
                            if (s.selectedPartner == null) {
                                coroutineScope.launch { snackbarHostState.showSnackbar("Първо избери доставчик.") }
                            } else {
                                showDeliveryRequestPickDialog.value = true
                            }
                        }) { Text("Заявки") }
                        OutlinedButton(onClick = { showDeliveryDateDialog.value = true }) {
                            // The date is shown as two-digit day, two-digit month and four-digit
                            // year, separated by dots.
                            Text("Дата на доставка: ${s.deliveryDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}")
                        }
                    }
                }
                if (isPosDoc) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        item {
                            AssistChip(
                                onClick = {
                                    if (!viewModel.parkPosSale(context)) {
                                        coroutineScope.launch { snackbarHostState.showSnackbar("Няма продажба за паркиране.") }
                                    }
                                },
                                label = { Text("Паркирай") },
                            )
                        }
                        // There is one chip per queued sale, placed after the park chip and
                        // identified only by its position.
                        items(posQueue.size) { i ->
                            QueuedSaleChipItem(posQueue, viewModel, context, posItemSearch).invoke(this, i)
                        }
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        QuickScanBarcodeField(
                            useHardwareScannerInput = useHardwareQuickScanInput,
                            value = revisionScanInput.value,
                            onValueChange = { revisionScanInput.value = it },
                            onSubmit = { code ->
                                revisionScanInput.value = TextFieldValue("")
                                revisionScanLatest.value(code)
                            },
                            modifier = Modifier.weight(1f),
                            composeFocusRequester = revisionScanFocusRequester,
                            onHardwareEditTextReady = { quickScanHardwareEditText.value = it },
                            trailingIcon = { IconButton(onClick = launchCameraScan) { Icon(Icons.Default.QrCodeScanner, contentDescription = "Сканирай баркод") } },
                        )
                        // With no initial item and no row to replace, the picker stays open after
                        // each pick, so several items can be added.
                        Button(onClick = {
                            pickerInitialItemId.value = null
                            replaceRowIndexAfterPicker.value = null
                            showItemPicker.value = true
                        }) { Text("Добави стока") }
                    }
                }
                (barcodeNoMatchMessage.value ?: cameraError.value)?.let {
                    // The barcode no-match message takes precedence, and the camera error is shown
                    // only when there is no such message.
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
                // POS and the other documents each keep their own list state, and the scroll
                // helpers receive both.
                LazyColumn(
                    state = if (isPosDoc) posCartListState else leftListState,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                ) {
                    if (s.selectedRows.isEmpty()) {
                        item { Text("Няма добавени редове.", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                    items(
                        count = s.selectedRows.size,
                        key = OrderRowsItemKeyMovable(rowKey, s.selectedRows),
                        contentType = OrderRowsItemTypeMovable(s.selectedRows),
                    ) { i -> rowsContent(this, i) }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Редове: ${s.selectedRows.size}", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "Общо: ${formatPrice2(total)}",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    // Disabled while saving or when there are no rows.
                    Button(
                        onClick = {
                            // Labels are printed, not saved.
                            if (kind == OrderDocumentKind.Labels) {
                                viewModel.printDocumentLabels(context) { coroutineScope.launch { snackbarHostState.showSnackbar(it) } }
                            } else {
                                viewModel.submitOrder(context)
                            }
                        },
                        enabled = !s.isSaving && s.selectedRows.isNotEmpty(),
                        modifier = Modifier.heightIn(min = 44.dp),
                    ) {
                        if (s.isSaving) CircularProgressIndicator(Modifier.width(20.dp)) else Text(if (kind == OrderDocumentKind.Labels) "Печат" else "Запис")
                    }
                }
            }
            // The whole right column scrolls, so the LazyColumn inside it needs the bounded height
            // that heightIn(max = 420.dp) gives it.
            Column(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (isPosDoc) {
                    // Edits go through setPosItemSearch, which feeds the search effect, and the
                    // IME Search action submits the text through submitPosEntry.
                    OutlinedTextField(
                        value = posItemSearch.value,
                        onValueChange = { setPosItemSearch(posItemSearch, it) },
                        label = { Text("Търсене / баркод") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { submitPosEntry(posItemSearch.value) }),
                        trailingIcon = { IconButton(onClick = launchCameraScan) { Icon(Icons.Default.QrCodeScanner, contentDescription = "Сканирай баркод") } },
                        modifier = Modifier.fillMaxWidth().focusRequester(posItemSearchFocusRequester),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The label shows 1 when nothing is typed, while onScan passes an empty or
                        // non-positive entry on as null.
                        Text("Кол.: ${posQtyText.value.ifEmpty { "1" }}", style = MaterialTheme.typography.titleMedium)
                        // Opening the catalog suspends POS auto-focus, and the picker's close
                        // handlers lift it again.
                        OutlinedButton(onClick = {
                            pickerInitialItemId.value = null
                            replaceRowIndexAfterPicker.value = null
                            setPosScanSuspendAutoFocus(posScanSuspendAutoFocus, true)
                            showItemPicker.value = true
                        }) { Text("Каталог") }
                    }
                    PosNumericKeypad(value = posQtyText.value, onValueChange = { posQtyText.value = it }, modifier = Modifier.fillMaxWidth())
                }
                if (requestPaneVisible.value) {
                    // Delivery requests and customer orders are merged into one list; the per-item
                    // quantities are summed the same way as for the rows, and the column label
                    // depends on whether the document is a purchase.
                    val refDocs = s.linkedDeliveryRequestDocuments + s.linkedCustomerOrderDocuments
                    val refDocContent = DeliveryRequestDocItemContent(
                        refDocs, s.selectedRows.groupBy { it.item.id }.mapValues { (_, rows) -> rows.sumOf { it.quantity } },
                        s.items.associateBy { it.id }, isTransferDoc, if (isPurchaseDoc) "Заявено" else "Поръчано",
                        isStornoCreditDoc, viewModel, context, false, pickerInitialItemId, replaceRowIndexAfterPicker,
                        showItemPicker, isPurchaseDoc, state,
                    )
                    LazyColumn(Modifier.heightIn(max = 420.dp)) { items(refDocs.size) { i -> refDocContent(this, i) } }
                }
                // One card is shown for each linked storno source sale, and it is given the
                // current rows.
                s.linkedStornoSourceDocuments.forEach { doc -> StornoSourceSaleCard(doc, s.selectedRows, viewModel, context) }
                if (s.note.isNotBlank()) Text("Бележка: ${s.note}", style = MaterialTheme.typography.bodySmall)
                if (s.documentDiscountPercent > 0.0) {
                    Text("Отстъпка на документа: ${fmtPercent(s.documentDiscountPercent)}%", style = MaterialTheme.typography.bodySmall)
                }
                // The bringIntoViewRequester attached here is the one the error effect uses to
                // scroll this text into view.
                s.error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.bringIntoViewRequester(errorBringIntoViewRequester),
                    )
                }
            }
        }
    }

    // Picking a partner closes the dialog; creating one closes it only when the creation succeeds,
    // so a failure keeps the dialog open with its message.
    if (showPartnerDialog.value) {
        PartnerSearchDialog(
            partners = s.partners,
            partnerGroups = s.partnerGroups,
            canCreatePartner = s.canCreatePartner,
            pickSupplier = isPurchaseDoc,
            searchQuery = partnerSearch.value,
            onSearchChange = { partnerSearch.value = it },
            initialPartnerGroupId = partnerGroupFilter.value,
            onPartnerGroupFilterChange = { partnerGroupFilter.value = it },
            onPartnerSelected = {
                viewModel.setPartner(it)
                showPartnerDialog.value = false
            },
            onLookupPartner = { query, onResult -> viewModel.lookupPartner(query, onResult) },
            onCreatePartner = { request, onResult ->
                viewModel.createPartner(context, request) { ok, message, partner ->
                    onResult(ok, message, partner)
                    if (ok) showPartnerDialog.value = false
                }
            },
            onDismiss = { showPartnerDialog.value = false },
        )
    }
    // A confirm links the chosen documents as delivery requests and passes an empty list for
    // customer orders.
    if (showDeliveryRequestPickDialog.value) {
        ReferenceDocumentsPickDialog(
            title = "Заявки на доставчика",
            list = deliveryRequestPickList.value,
            error = deliveryRequestPickError.value,
            selected = selectedDeliveryRequestDocNums,
            onConfirm = { docs ->
                viewModel.linkReferenceDocuments(docs, emptyList())
                showDeliveryRequestPickDialog.value = false
            },
            onDismiss = { showDeliveryRequestPickDialog.value = false },
        )
    }
    // Tapping a location selects it and closes the dialog; the dialog has no confirm button, only
    // a cancel one.
    if (showRevisionLocationDialog.value) {
        AlertDialog(
            onDismissRequest = { showRevisionLocationDialog.value = false },
            title = { Text("Ревизия на склад") },
            text = {
                LazyColumn(Modifier.heightIn(max = 280.dp)) {
                    items(s.locations.size) { i ->
                        val loc = s.locations[i]
                        Text(
                            loc.name,
                            modifier = Modifier.fillMaxWidth().clickable {
                                viewModel.setLocation(loc)
                                showRevisionLocationDialog.value = false
                            }.padding(vertical = 10.dp),
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showRevisionLocationDialog.value = false }) { Text("Отказ") } },
        )
    }
    if (showRevisionGroupsDialog.value) {
        RevisionGroupsPickDialog(
            groups = s.itemGroups,
            onDismiss = { showRevisionGroupsDialog.value = false },
            onLoad = {
                viewModel.loadRevisionGroups(it)
                showRevisionGroupsDialog.value = false
            },
        )
    }
    // Summarising needs at least two rows. A row counts as zero when its quantity is at most 1e-9,
    // so negatives and leftovers such as 1e-12 count too.
    if (showRevisionOptions.value) {
        RevisionOptionsOverlay(
            onDismiss = { showRevisionOptions.value = false },
            onScrollToTop = { coroutineScope.launch { scrollListsToTop(isPosDoc, leftListState, posCartListState) } },
            onScrollToBottom = { coroutineScope.launch { scrollListsToEnd(isPosDoc, leftListState, posCartListState) } },
            onSummarize = { viewModel.summarizeRevisionRows() },
            summarizeEnabled = s.selectedRows.size > 1,
            onClearAll = { viewModel.clearRows() },
            clearAllEnabled = s.selectedRows.isNotEmpty(),
            onRemoveZeroQty = { viewModel.removeZeroQtyRows() },
            removeZeroQtyEnabled = s.selectedRows.any { it.quantity <= 1e-9 },
            onNote = { showNoteDialog.value = true },
            noteEnabled = true,
            noteActive = s.note.isNotBlank(),
        )
    }
    // On confirm the dialog closes first, and then the screen is popped through the same routine
    // that sets the back lock.
    if (showRevisionExitConfirm.value) {
        AlertDialog(
            onDismissRequest = { showRevisionExitConfirm.value = false },
            title = { Text("Изход от ревизията?") },
            text = { Text("Преброените редове остават като чернова.") },
            confirmButton = {
                TextButton(onClick = {
                    showRevisionExitConfirm.value = false
                    popDocumentScreenBack(navController, viewModel, context, documentBackLocked)
                }) { Text("Изход") }
            },
            dismissButton = { TextButton(onClick = { showRevisionExitConfirm.value = false }) { Text("Отказ") } },
        )
    }
    if (showCustomerOrderPickDialog.value) {
        ReferenceDocumentsPickDialog(
            title = "Поръчки",
            list = customerOrderPickList.value,
            error = customerOrderPickError.value,
            selected = selectedCustomerOrderDocNums,
            onConfirm = { docs ->
                viewModel.linkReferenceDocuments(s.linkedDeliveryRequestDocuments, docs)
                showCustomerOrderPickDialog.value = false
            },
            onDismiss = { showCustomerOrderPickDialog.value = false },
        )
    }
    if (showDeliveryDateDialog.value) {
        CompactMonthDatePickerDialog(
            initialDate = s.deliveryDate,
            onDismiss = { showDeliveryDateDialog.value = false },
            onConfirm = {
                viewModel.setDeliveryDate(it)
                showDeliveryDateDialog.value = false
            },
            title = "Дата на доставка",
            showRelativeDaysShortcuts = true,
        )
    }
    // The storno sale pick is composed for every storno document and reads the dialog flag itself;
    // its messages go to a snackbar.
    if (isStornoCreditDoc) {
        StornoSalePick(viewModel, state, context, showStornoSalePickDialog) { msg ->
            coroutineScope.launch { snackbarHostState.showSnackbar(msg) }
        }
    }
    if (showNoteDialog.value) {
        TextValueDialog(
            title = "Бележка",
            initial = s.note,
            keyboardType = KeyboardType.Text,
            onDismiss = { showNoteDialog.value = false },
            onConfirm = {
                viewModel.setNote(it)
                showNoteDialog.value = false
            },
        )
    }
    // A comma is read as a decimal point, and text that does not parse becomes 0.0, so "7,5" sets
    // 7.5 and "abc" sets 0. The title shows the maxDiscountFor cap.
    if (showDiscountDialog.value) {
        TextValueDialog(
            title = "Отстъпка на документа (%), до ${fmtPercent(maxDiscountFor(s))}%",
            initial = if (s.documentDiscountPercent > 0.0) fmtPercent(s.documentDiscountPercent) else "",
            keyboardType = KeyboardType.Decimal,
            onDismiss = { showDiscountDialog.value = false },
            onConfirm = {
                viewModel.setDocumentDiscountPercent(it.replace(',', '.').toDoubleOrNull() ?: 0.0)
                showDiscountDialog.value = false
            },
        )
    }
    // The confirm button saves the document locally through sendLaterFromConnectivityDialog, while
    // dismissing or cancelling only closes the dialog.
    if (offlineUi.connectivityDialog.visible) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissConnectivityDialog() },
            title = { Text("Няма връзка с Мениджъра") },
            text = { Text(offlineUi.connectivityDialog.message) },
            confirmButton = { TextButton(onClick = { viewModel.sendLaterFromConnectivityDialog(context) }) { Text("Запази локално") } },
            dismissButton = { TextButton(onClick = { viewModel.dismissConnectivityDialog() }) { Text("Отказ") } },
        )
    }
    if (offlineUi.queuePrompt.visible) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissQueuePrompt() },
            title = { Text("Неизпратен документ") },
            text = { Text(OfflineQueueLabels.queuePromptMessage(offlineUi.queuePrompt.operationLabel, offlineUi.queuePrompt.localNumber)) },
            confirmButton = { TextButton(onClick = { viewModel.takeQueuedDocument(context) }) { Text("Да") } },
            dismissButton = { TextButton(onClick = { viewModel.dismissQueuePrompt() }) { Text("По-късно") } },
        )
    }
    // The preview dialog is shown whenever the preview list is not empty; its save and cancel
    // buttons confirm or dismiss the preview in the view model.
    if (rulePreview.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissPriceRulePreview() },
            title = { Text("Ценови правила") },
            text = {
                LazyColumn(Modifier.heightIn(max = 260.dp)) {
                    items(rulePreview.size) { i -> OrderRowItemContent(rulePreview).invoke(this, i) }
                }
            },
            confirmButton = { TextButton(onClick = { viewModel.confirmPriceRulePreview() }) { Text("Запис") } },
            dismissButton = { TextButton(onClick = { viewModel.dismissPriceRulePreview() }) { Text("Отказ") } },
        )
    }
}

/**
 * With free price rights the cap is 100, and otherwise it is the state's maximum; this cap limits
 * the totals and appears in the discount dialog title.
 */
private fun maxDiscountFor(s: com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState): Double =
    if (OrdersViewModel.hasFreePriceRights(s.currentUserLevel)) 100.0 else s.maxDiscountPercent

private fun documentScanOptions(): ScanOptions =
    ScanOptions().apply {
        // The landscape capture activity, locked, as the rest of the app.
        setCaptureActivity(LandscapeCaptureActivity::class.java)
        setOrientationLocked(true)
        setPrompt("Сканирай баркод на стока")
    }

/** One text value (the note, the discount) in a dialog. */
@Composable
private fun TextValueDialog(
    title: String,
    initial: String,
    keyboardType: KeyboardType,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The text is seeded from initial once. Each opening composes the dialog anew because it
    // exists only while its flag is true, so it is seeded again each time.
    val text = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = { TextButton(onClick = { onConfirm(text.value) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отказ") } },
    )
}
