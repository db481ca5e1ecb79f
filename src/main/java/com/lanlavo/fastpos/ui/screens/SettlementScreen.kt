/*
 * Runs the settlement flow for the object saved in app settings: load the clients with open debts,
 * pick one, load their open documents, select some and pay them through a dialog. The data comes
 * from the Manager's API, or from the offline master-data cache and the local repository when
 * offline mode is explicit or the Manager is unreachable. A pending post-sale settlement, from the
 * view model or from preferences, is consumed on entry. Once the client's documents load, it opens
 * the payment for the matching sale document with its amount prefilled while the list stays
 * hidden. Remembered flags coordinate this, and openPaymentFor is the only way into the payment
 * dialog.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastpos.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.LocalOpenDebt
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.PartnersGroupDTO
import com.lanlavo.fastpos.data.model.PaymentTypeDTO
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.ui.viewmodel.PendingSettlementAfterSale
import com.lanlavo.fastpos.ui.viewmodel.findPartnerForSettlement
import com.lanlavo.fastpos.util.CashPaymentLimitRules
import com.lanlavo.fastpos.util.DebouncedNavBack
import com.lanlavo.fastpos.util.OfflineConnectionMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The payment types the offline settlements know (OfflineRepository labels them so) when the Manager can't list its own. */
private val OFFLINE_PAYMENT_TYPES = listOf(
    PaymentTypeDTO(1, "Плащане в брой", 1),
    PaymentTypeDTO(2, "Превод по сметка", 2),
    PaymentTypeDTO(3, "Дебитна/Кредитна карта", 3),
)

/**
 * Settlements of the object of the settings: a client with open debts, their open documents (from
 * the Manager, offline from the local open debts), one or several of them paid through the payment
 * dialog. After a sale ([PendingSettlementAfterSale]) the sale's payment opens at once with its
 * amount, and in POS mode its fiscal receipt prints once it is paid (see [submitSettlement]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettlementScreen(navController: NavController, model: OrdersViewModel) {
    val ctx = LocalContext.current
    // The object id, the user id and the object name are all read straight from this preferences
    // file.
    val prefs = remember { ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    // -1 means no object; any id of 0 or less stops the entry load below and disables the client
    // button.
    val objectId = remember { prefs.getInt("object_id", -1) }
    // A missing user id falls back to 1, which is then used for the payment-type request and for
    // the submission.
    val userId = remember { prefs.getInt("user_id", 1) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on navController, so a new controller gets a fresh debouncer.
    val debouncedBack = remember(navController) { DebouncedNavBack(navController) }
    // The sale's hand-over: the view model's state, else what the save left in the settings.
    val pending = remember {
        // Read once at first composition. The view model's hand-over wins, and the preferences
        // copy is used only when it is null.
        val state = model.newOrderState.value
        // For the preferences copy, POS mode is true only when the draft style is exactly "pos".
        state.pendingSettlementAfterSale ?: pendingSettlementFromPrefs(prefs, posMode = state.orderDraftStyle == "pos")
    }
    // True while the sale's payment is still due to open by itself; it is cleared when the sale
    // document can't be matched or the dialog is dismissed.
    val postSalePaymentFlow = remember { mutableStateOf(pending != null) }
    // Keeps the document list hidden until openPaymentFor clears it, or until the sale or its
    // client can't be matched.
    val postSaleHideListUntilPaymentDialog = remember { mutableStateOf(pending != null) }
    // Set by the first openPaymentFor. After that the automatic open is not repeated and the
    // amount prefill starts empty.
    val hadPaymentDialogSession = remember { mutableStateOf(false) }
    val posSettlementMode = remember { mutableStateOf(pending?.posMode == true) }
    // Starts as the sale's amount string, or empty without a sale; it serves as both the prefill
    // and the live text of the amount field.
    val paymentDialogPaidPrefill = remember { mutableStateOf(pending?.amountStr.orEmpty()) }
    val partners = remember { mutableStateOf<List<PartnerDTO>>(emptyList()) }
    val partnerGroups = remember { mutableStateOf<List<PartnersGroupDTO>>(emptyList()) }
    // null means the set is not loaded yet; the picker receives it as the allowed client ids.
    val openPartnerIds = remember { mutableStateOf<Set<Int>?>(null) }
    val partner = remember { mutableStateOf<PartnerDTO?>(null) }
    val showPartnerPicker = remember { mutableStateOf(false) }
    val partnerQuery = remember { mutableStateOf("") }
    val openDocs = remember { mutableStateOf<List<OpenDebtDoc>>(emptyList()) }
    // The selection is held as (operationType, documentNumber) keys, so rows are matched by
    // document rather than by position in the list.
    val selectedDocs = remember { mutableStateOf<Set<Pair<Int, Int>>>(emptySet()) }
    val loadingDocs = remember { mutableStateOf(false) }
    val showPaymentDialog = remember { mutableStateOf(false) }
    // Starts with the built-in types and the first of them; a non-empty list from the Manager
    // replaces both.
    val paymentTypes = remember { mutableStateOf(OFFLINE_PAYMENT_TYPES) }
    val selectedType = remember { mutableStateOf(OFFLINE_PAYMENT_TYPES.first()) }
    val isSubmitting = remember { mutableStateOf(false) }
    // Explicit offline mode is read at entry; the load below can switch to offline when the
    // Manager is unreachable, but it never switches back.
    val offline = remember { mutableStateOf(OfflineConnectionMode.isExplicitOffline(ctx)) }
    // A non-null request is handed to StornoSettlementPrintFlow, whose onDone here pops the
    // screen.
    val stornoPrint = remember { mutableStateOf<StornoSettlementPrintRequest?>(null) }

    BackHandler { debouncedBack.pop() }
    StornoSettlementPrintFlow(
        model, stornoPrint, onMessage = { scope.launch { snackbarHostState.showSnackbar(it) } }, onDone = { debouncedBack.pop() },
    )

    // Runs once on entry.
    LaunchedEffect(Unit) {
        // Without a saved object nothing is loaded, and a pending sale is left unconsumed.
        if (objectId <= 0) {
            showNoObjectSnackbar(snackbarHostState)
            return@LaunchedEffect
        }
        // Offline is sticky: once it is explicit or the Manager is unreachable, both the choices
        // and the documents come from local storage.
        offline.value = offline.value || !model.isManagerReachableCached(ctx)
        // On failure the empty lists and the built-in payment types stay, and the error text or a
        // fallback message is shown.
        runCatching { loadSettlementChoices(model, ctx, objectId, userId, offline.value) }
            .onSuccess { choices ->
                partners.value = choices.partners
                partnerGroups.value = choices.partnerGroups
                openPartnerIds.value = choices.openPartnerIds
                // An empty list, which every offline load returns, keeps the built-in types.
                choices.paymentTypes.takeIf { it.isNotEmpty() }?.let {
                    paymentTypes.value = it
                    selectedType.value = it.first()
                }
            }
            .onFailure { showSettlementMessage(snackbarHostState, it.message ?: "Грешка при зареждане на клиентите.") }
        if (pending != null) {
            // Consumed here, so the next visit from the tile opens no payment of its own.
            prefs.edit().putBoolean("pending_settlement_apply", false).apply()
            // The hand-over is cleared in the view model as well, so neither source yields it
            // again.
            model._newOrderState.update { it.copy(pendingSettlementAfterSale = null) }
            // Setting the partner triggers the document-load effect, which is keyed on the partner
            // id.
            partner.value = model.findPartnerForSettlement(ctx, pending.partnerId)
            // With no matching client the list is shown at once, since no payment dialog will open
            // on its own.
            if (partner.value == null) postSaleHideListUntilPaymentDialog.value = false
        }
    }

    // Runs again whenever the chosen client's id changes; a null client does nothing.
    LaunchedEffect(partner.value?.id) {
        val p = partner.value ?: return@LaunchedEffect
        loadingDocs.value = true
        // A new client starts with no selection, because the old keys belong to other documents.
        selectedDocs.value = emptySet()
        // A failed load shows a message and yields an empty list, so the previous client's
        // documents don't remain.
        openDocs.value = runCatching { loadOpenDebtDocs(model, ctx, p.id, objectId, offline.value) }
            .onFailure { showSettlementMessage(snackbarHostState, it.message ?: "Грешка при зареждане на документите.") }
            .getOrDefault(emptyList())
        loadingDocs.value = false
        // Only on the first pass of the post-sale flow is the sale document looked up, by both
        // keys; for example, a sale with type 2 and number 1045 matches only that row.
        val saleDoc = pending?.takeIf { postSalePaymentFlow.value && !hadPaymentDialogSession.value }?.let { sale ->
            openDocs.value.firstOrNull { it.operationType == sale.operationType && it.documentNumber == sale.documentNumber }
        }
        if (saleDoc != null) {
            // The sale's row becomes the whole selection, and its payment opens with the sale's
            // amount.
            openPaymentFor(
                scope, postSaleHideListUntilPaymentDialog, postSalePaymentFlow, hadPaymentDialogSession, snackbarHostState,
                paymentDialogPaidPrefill, selectedDocs, openDocs, showPaymentDialog, listOf(saleDoc),
            )
        } else {
            // No match, or not in the post-sale flow: the automatic path ends and the list is
            // shown.
            postSalePaymentFlow.value = false
            postSaleHideListUntilPaymentDialog.value = false
        }
    }

    // Recomputed on every recomposition from the current documents and keys, so a key with no
    // loaded document behind it counts for nothing.
    val selectedRows = openDocs.value.filter { (it.operationType to it.documentNumber) in selectedDocs.value }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Разплащания") },
                navigationIcon = {
                    IconButton(onClick = { debouncedBack.pop() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A missing object name shows just the label.
            Text("Обект: " + prefs.getString("object_name", "").orEmpty(), style = MaterialTheme.typography.labelMedium)
            // Disabled without a valid object, in line with the early return in the entry effect.
            OutlinedButton(onClick = { showPartnerPicker.value = true }, enabled = objectId > 0, modifier = Modifier.fillMaxWidth()) {
                Text(partner.value?.company ?: "Изберете клиент")
            }
            if (loadingDocs.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (!postSaleHideListUntilPaymentDialog.value) {
                // The empty message needs a chosen client and a finished load, so it shows neither
                // before a choice nor during loading.
                if (partner.value != null && !loadingDocs.value && openDocs.value.isEmpty()) {
                    Text("Няма открити задължения.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                val docs = openDocs.value
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Rows are keyed by (operationType, documentNumber) through lookup objects
                    // over the same list the items read.
                    items(
                        count = docs.size,
                        key = SettlementDocKeyLookup({ (it as OpenDebtDoc).operationType to it.documentNumber }, docs),
                        contentType = SettlementDocContentTypeLookup(SettlementDocNullLookup, docs),
                    ) { index ->
                        SettlementDocItemContent(
                            this, index, docs, scope, selectedDocs, postSaleHideListUntilPaymentDialog, postSalePaymentFlow,
                            hadPaymentDialogSession, snackbarHostState, paymentDialogPaidPrefill, openDocs, showPaymentDialog,
                        )
                    }
                }
                Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Two selected rows of 12.50 and 7.25 show as "Избрани: 2 · 19.75"; the total
                    // is formatted to two decimals in the default locale.
                    Text(
                        "Избрани: ${selectedRows.size} · " + "%.2f".format(selectedRows.sumOf { it.openAmount }),
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Enabled only with a selection, and it pays exactly the selected rows.
                    Button(
                        onClick = {
                            openPaymentFor(
                                scope, postSaleHideListUntilPaymentDialog, postSalePaymentFlow, hadPaymentDialogSession,
                                snackbarHostState, paymentDialogPaidPrefill, selectedDocs, openDocs, showPaymentDialog, selectedRows,
                            )
                        },
                        enabled = selectedRows.isNotEmpty(),
                    ) { Text("Плащане") }
                }
            }
        }
    }

    if (showPartnerPicker.value) {
        // Only clients with open debts at the object are allowed; lookup and creation are
        // disabled, with both callbacks reporting failure at once.
        PartnerSearchDialog(
            partners = partners.value,
            partnerGroups = partnerGroups.value,
            canCreatePartner = false,
            allowedPartnerIds = openPartnerIds.value,
            searchQuery = partnerQuery.value,
            onSearchChange = { partnerQuery.value = it },
            initialPartnerGroupId = null,
            onPartnerGroupFilterChange = {},
            onPartnerSelected = {
                partner.value = it
                showPartnerPicker.value = false
            },
            onLookupPartner = { _, onResult -> onResult(false, "", null) },
            onCreatePartner = { _, onResult -> onResult(false, "", null) },
            onDismiss = { showPartnerPicker.value = false },
        )
    }

    if (showPaymentDialog.value) {
        SettlementPaymentDialog(
            docs = selectedRows,
            paymentTypes = paymentTypes.value,
            selectedType = selectedType,
            paidText = paymentDialogPaidPrefill,
            isSubmitting = isSubmitting.value,
            onDismiss = {
                showPaymentDialog.value = false
                postSalePaymentFlow.value = false
            },
            onConfirm = {
                val p = partner.value ?: return@SettlementPaymentDialog
                val due = selectedRows.sumOf { it.openAmount }
                val onAccount = CashPaymentLimitRules.requiresOnAccountUnpaidSettlement(selectedType.value)
                val paid = paymentDialogPaidPrefill.value.trim().replace(',', '.').toDoubleOrNull()
                scope.launch {
                    // Nothing, a negative sum or more than is due is refused; on account 0.00 stands.
                    if (paid == null || paid < 0.0 || (paid <= 0.0 && !onAccount) || paid > due + 0.005) {
                        // For example, with 19.75 due, "19,75" becomes 19.75 and passes, while
                        // 19.76 exceeds 19.755 and is refused; 0 passes only on account.
                        showInvalidAmountSnackbar(snackbarHostState)
                        return@launch
                    }
                    // Cash limits are checked per document amount after the sum check; a non-null
                    // result is the message to show.
                    CashPaymentLimitRules.validateSelectedDocuments(selectedRows.map { it.openAmount }, selectedType.value)?.let {
                        showSettlementMessage(snackbarHostState, it)
                        return@launch
                    }
                    // Set before submitting so the Pay button stays disabled; submitSettlement
                    // receives this flag together with the dialog and POS-mode state.
                    isSubmitting.value = true
                    // paid has been validated above, and offline.value is the sticky mode settled
                    // at entry.
                    submitSettlement(
                        selectedRows, model.api, p, objectId, userId, paid, snackbarHostState, model, ctx, navController,
                        debouncedBack, selectedType, showPaymentDialog, posSettlementMode, isSubmitting, offline.value,
                        stornoPrint,
                    )
                }
            },
        )
    }
}

/** The payment of the chosen documents: the payment type (cash within the limit) and the amount paid. */
@Composable
private fun SettlementPaymentDialog(
    docs: List<OpenDebtDoc>,
    paymentTypes: List<PaymentTypeDTO>,
    selectedType: MutableState<PaymentTypeDTO>,
    paidText: MutableState<String>,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The due sum is recomputed from the docs passed in, which are the selected rows at each
    // recomposition.
    val due = docs.sumOf { it.openAmount }
    // The types are filtered by the largest single open amount, not by the total; with no
    // documents, 0.0 is used.
    val types = CashPaymentLimitRules.paymentTypesForDocumentObligation(paymentTypes, paymentTypes, docs.maxOfOrNull { it.openAmount } ?: 0.0)
    // On account disables the amount field; the tap handlers are keyed on this flag and on due, so
    // they restart when either changes.
    val onAccount = CashPaymentLimitRules.requiresOnAccountUnpaidSettlement(selectedType.value)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Плащане") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows up to two lines of labels, for example "Продажба 1045, Сторно 12".
                Text(docs.joinToString { opLabel(it.operationType) + " " + it.documentNumber }, maxLines = 2)
                // Tapping the due sum fills the amount through fillPaidTextOnTap, which receives
                // the on-account flag and the due sum.
                Text(
                    "Дължимо: " + "%.2f".format(due),
                    modifier = Modifier.pointerInput(due, onAccount) { fillPaidTextOnTap(onAccount, due, paidText) },
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The bank-only warning depends on the document amounts alone, not on the chosen
                // type.
                if (CashPaymentLimitRules.selectedDocumentsRequireBankOnly(docs.map { it.openAmount })) {
                    Text(CashPaymentLimitRules.BANK_ONLY_MESSAGE, color = MaterialTheme.colorScheme.error)
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Choosing an on-account type replaces the amount with its prefill; choosing
                    // any other type leaves the text as it was typed.
                    types.forEach { type ->
                        FilterChip(
                            selected = type.id == selectedType.value.id,
                            onClick = {
                                selectedType.value = type
                                // On account the documents stay unpaid: paid is 0.00.
                                if (CashPaymentLimitRules.requiresOnAccountUnpaidSettlement(type)) {
                                    paidText.value = CashPaymentLimitRules.onAccountPaidPrefill()
                                }
                            },
                            label = { Text(type.name) },
                        )
                    }
                }
                // Edited and read through paidText, the same state onConfirm parses; a tap on the
                // field goes to fillPaidTextOnTapAlt.
                OutlinedTextField(
                    value = paidText.value,
                    onValueChange = { paidText.value = it },
                    enabled = !onAccount,
                    singleLine = true,
                    label = { Text("Платено") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth().pointerInput(due, onAccount) { fillPaidTextOnTapAlt(onAccount, due, paidText) },
                )
            }
        },
        confirmButton = { Button(onClick = onConfirm, enabled = !isSubmitting) { Text("Плати") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отказ") } },
    )
}

/**
 * Opens the payment for [docsToPay] alone (they become the selection); a document no longer open
 * can't be paid. The sale's own payment keeps the sale's amount, any other starts empty (a double
 * tap on the due sum fills it).
 */
internal fun openPaymentFor(
    scope: CoroutineScope,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    postSalePaymentFlow: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    paymentDialogPaidPrefill: MutableState<String>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    openDocs: MutableState<List<OpenDebtDoc>>,
    showPaymentDialog: MutableState<Boolean>,
    docsToPay: List<OpenDebtDoc>,
) {
    // Keeps only the docs still in the loaded list, compared by equality; if none remain, a
    // message is shown and nothing opens.
    val docs = docsToPay.filter { it in openDocs.value }
    if (docs.isEmpty()) {
        scope.launch { showSettlementMessage(snackbarHostState, "Изберете документ за плащане.") }
        return
    }
    // The selection is replaced, not added to.
    selectedDocs.value = docs.map { it.operationType to it.documentNumber }.toSet()
    // The prefill survives only the first session of the post-sale flow; for example, the sale
    // opens with "45.00", but reopening the dialog starts empty.
    if (!postSalePaymentFlow.value || hadPaymentDialogSession.value) paymentDialogPaidPrefill.value = ""
    hadPaymentDialogSession.value = true
    // From here on the list stays visible behind the dialog.
    postSaleHideListUntilPaymentDialog.value = false
    showPaymentDialog.value = true
}

/** The swipe of one document row ([horizontalDragOpenPayment]) as the row's pointer handler. */
internal fun settlementDocPointerHandler(
    doc: OpenDebtDoc,
    scope: CoroutineScope,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    postSalePaymentFlow: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    paymentDialogPaidPrefill: MutableState<String>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    openDocs: MutableState<List<OpenDebtDoc>>,
    showPaymentDialog: MutableState<Boolean>,
) = PointerInputEventHandler {
    // Each row's drag handler calls horizontalDragOpenPayment with that row's document and the
    // shared screen state.
    horizontalDragOpenPayment(
        doc, scope, postSaleHideListUntilPaymentDialog, postSalePaymentFlow, hadPaymentDialogSession, snackbarHostState,
        paymentDialogPaidPrefill, selectedDocs, openDocs, showPaymentDialog,
    )
}

/**
 * Returns the checkbox toggle bound to one row's key.
 */
internal fun settlementDocCheckedChange(key: Pair<Int, Int>, selectedDocs: MutableState<Set<Pair<Int, Int>>>): (Boolean) -> Unit =
    DocSelectionToggle(key, selectedDocs)

/** The document kinds that carry open debts. */
internal fun opLabel(operationType: Int): String = when (operationType) {
    // Maps the operation type to a label; any type not listed gets the generic one.
    1 -> "Доставка"
    2 -> "Продажба"
    26 -> "Дебитно известие"
    27 -> "Кредитно известие"
    34 -> "Сторно"
    else -> "Документ"
}

/**
 * Rebuilds the hand-over from the keys a sale left in preferences; without the apply flag it
 * returns null.
 */
private fun pendingSettlementFromPrefs(prefs: SharedPreferences, posMode: Boolean): PendingSettlementAfterSale? {
    if (!prefs.getBoolean("pending_settlement_apply", false)) return null
    // Missing ids default to 0 and a missing operation type to 2, which opLabel shows as a sale.
    return PendingSettlementAfterSale(
        partnerId = prefs.getInt("pending_settlement_partner_id", 0),
        documentNumber = prefs.getInt("pending_settlement_document_number", 0),
        amountStr = prefs.getString("pending_settlement_amount_str", "").orEmpty(),
        operationType = prefs.getInt("pending_settlement_operation_type", 2),
        posMode = posMode,
    )
}

/**
 * What the entry effect fills the screen's client and payment-type state with.
 */
private class SettlementChoices(
    val partners: List<PartnerDTO>,
    val partnerGroups: List<PartnersGroupDTO>,
    val openPartnerIds: Set<Int>,
    val paymentTypes: List<PaymentTypeDTO>,
)

/** The clients to pick from (those with open debts at the object) and the user's payment types. */
private suspend fun loadSettlementChoices(
    model: OrdersViewModel,
    ctx: Context,
    objectId: Int,
    userId: Int,
    offline: Boolean,
): SettlementChoices {
    /**
     * The offline path returns no payment types, so the screen keeps its built-in list.
     */
    if (offline) {
        return SettlementChoices(
            OfflineMasterDataCache.readPartners(ctx),
            OfflineMasterDataCache.readPartnerGroups(ctx),
            OfflineRepository.get(ctx).partnerIdsWithLocalOpenDebt(objectId),
            emptyList(),
        )
    }
    val api = model.api
    /**
     * The open-partner list is required: a failed response throws with its HTTP code, which the
     * caller's runCatching turns into a message.
     */
    val open = api.getOpenPartnersForObject(objectId)
    if (!open.isSuccessful) error("Грешка при зареждане на клиентите ${open.code()}")
    /**
     * The other calls are tolerant: a null partner body falls back to the offline cache, and
     * groups and payment types fall back to empty.
     */
    return SettlementChoices(
        api.getPartners().body() ?: OfflineMasterDataCache.readPartners(ctx),
        api.getPartnersGroups().body().orEmpty(),
        open.body()?.partnerIds.orEmpty().toSet(),
        api.getPaymentTypes(userId).body().orEmpty(),
    )
}

/** The client's open documents at the object, oldest first. */
private suspend fun loadOpenDebtDocs(
    model: OrdersViewModel,
    ctx: Context,
    partnerId: Int,
    objectId: Int,
    offline: Boolean,
): List<OpenDebtDoc> {
    // Offline, the repository is asked for this client and object directly; online, all open debts
    // of the object are fetched and filtered by client here.
    val debts: List<LocalOpenDebt> = if (offline) {
        OfflineRepository.get(ctx).loadLocalOpenDebts(partnerId, objectId)
    } else {
        val response = model.api.getOfflineOpenDebts(objectId)
        if (!response.isSuccessful) error("Грешка при зареждане на документите ${response.code()}")
        response.body().orEmpty().filter { it.partnerId == partnerId }
    }
    // Sorted by date, then by document number; dates compare as strings, a null date sorts first,
    // and only the first ten characters of the date are kept for display.
    return debts.sortedWith(compareBy<LocalOpenDebt> { it.date }.thenBy { it.documentNumber })
        .map { OpenDebtDoc(it.operationType, it.documentNumber, it.openAmount, it.date?.take(10)) }
}
