/*
 * Shows the invoicing screen. It reads the object and user from the app settings and loads the
 * partners once, from the Manager or the offline cache. Each time the partner, the tab or the
 * reload counter changes, it loads that partner's documents without an invoice, sorted by time and
 * then by number. The user ticks documents, which are keyed by (operation type, document number)
 * pairs. submit() checks the state in a fixed order, then either registers a supplier invoice
 * number or issues a sales invoice. A success bumps the reload counter, which refetches the list
 * and clears the selection.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastpos.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.PartnersGroupDTO
import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO
import com.lanlavo.fastpos.ui.components.PrintChannelChoiceDialog
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.ui.viewmodel.PRINT_ON_SAVE_INVOICING
import com.lanlavo.fastpos.util.DebouncedNavBack
import com.lanlavo.fastpos.util.OfflineConnectionMode
import com.lanlavo.fastpos.util.PrintChannel
import com.lanlavo.fastpos.util.PrintChannelResolver
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Invoicing for the object of the settings, in two tabs. Продажби: a client's sales without an
 * invoice, one or several issued on one invoice, which then prints (the user picks the thermal
 * printer or the fiscal device when both are on for invoicing). Доставки: a supplier's deliveries,
 * for which the supplier's invoice number is registered. A sale or a report opens it for one
 * document through [OrdersViewModel.invoicingPrefill].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvoicingScreen(navController: NavController, model: OrdersViewModel) {
    val ctx = LocalContext.current
    // Both ids are read once per screen instance. A missing object gives -1, which blocks loading,
    // picking and submitting. A missing user falls back to 1.
    val prefs = remember { ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    val objectId = remember { prefs.getInt("object_id", -1) }
    val userId = remember { prefs.getInt("user_id", 1) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val debouncedBack = remember(navController) { DebouncedNavBack(navController) }
    // Taken once, so the next visit from the home tile starts empty.
    val prefill = remember { model.invoicingPrefill.also { model.invoicingPrefill = null } }
    // A prefill with operation type 1 opens the Доставки tab. Any other prefill, or none, opens
    // Продажби.
    var kind by remember { mutableStateOf(if (prefill?.operationType == 1) InvoicingKind.DELIVERIES else InvoicingKind.SALES) }
    var partners by remember { mutableStateOf<List<PartnerDTO>>(emptyList()) }
    var partnerGroups by remember { mutableStateOf<List<PartnersGroupDTO>>(emptyList()) }
    var partner by remember { mutableStateOf<PartnerDTO?>(null) }
    var showPartnerPicker by remember { mutableStateOf(false) }
    var partnerQuery by remember { mutableStateOf("") }
    var docs by remember { mutableStateOf<List<UninvoicedSaleDTO>>(emptyList()) }
    // Keys are (operationType, documentNumber) pairs rather than list indices, so a key stays
    // valid when the list is resorted or reloaded.
    val selectedKeys = remember { mutableStateOf<Set<Pair<Int, Int>>>(emptySet()) }
    var loading by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Incremented after every successful issue or registration. It is a key of the documents
    // effect, so the list reloads without the partner or tab changing.
    var reload by remember { mutableIntStateOf(0) }
    // True only until the first documents load finishes, so the prefilled document is preselected
    // once and later reloads start with nothing ticked.
    var prefillPending by remember { mutableStateOf(prefill != null) }
    var supplierInvoiceNumber by remember { mutableStateOf("") }
    var showChannelChoice by remember { mutableStateOf(false) }

    BackHandler { debouncedBack.pop() }

    LaunchedEffect(Unit) {
        // Without an object, nothing loads and the partner list stays empty.
        if (objectId <= 0) {
            showNoObjectSelected(snackbar)
            return@LaunchedEffect
        }
        // On failure the lists stay empty and no message is shown. The prefill lookup below then
        // finds no partner, so no documents load either.
        runCatching { loadInvoicingPartners(model, ctx) }.onSuccess { (p, g) ->
            partners = p
            partnerGroups = g
        }
        // Runs after the partners are assigned. If the prefilled partner id is not among them, the
        // partner stays null.
        prefill?.let { pf -> partner = partners.firstOrNull { it.id == pf.partnerId } }
    }

    LaunchedEffect(partner?.id, kind, reload) {
        val p = partner ?: return@LaunchedEffect
        loading = true
        // Clears the selection before each load, so ticks from the previous partner or tab never
        // carry over.
        selectedKeys.value = emptySet()
        docs = runCatching {
            // The tab decides which kind the view model loads: "deliveries" on Доставки, "sales"
            // otherwise. The partner is not cleared on a tab switch, so the same partner is loaded
            // for the other kind.
            model.loadUninvoicedDocuments(ctx, p.id, objectId, userId, if (kind == InvoicingKind.DELIVERIES) "deliveries" else "sales")
        }.onFailure { e -> scope.launch { snackbar.showSnackbar(e.message ?: "Грешка при зареждане на документите.") } }
            .getOrDefault(emptyList())
            .sortedWith(ThenByDocumentNumber(UserRealTimeComparator()))
        loading = false
        if (prefillPending) {
            prefillPending = false
            // Preselects only a document that still has no invoice and matches both the prefilled
            // type and number. If there is no match, nothing is ticked and the flag is consumed
            // anyway.
            docs.firstOrNull { !it.invoiceReceived && it.operationType == prefill?.operationType && it.documentNumber == prefill.documentNumber }
                ?.let { selectedKeys.value = setOf(it.operationType to it.documentNumber) }
        }
    }

    // A ticked key whose document has since received an invoice is left out. The total, the count
    // and the submitted list all use this filtered list.
    val selected = docs.filter { !it.invoiceReceived && (it.operationType to it.documentNumber) in selectedKeys.value }
    val returnAfterSuccess = prefill?.returnToReportsOnSuccess == true || prefill?.returnToNewSaleAfterSuccess == true

    fun issue(channel: PrintChannel?) {
        // The button is enabled only with a partner, so this return guards a dialog choice that
        // arrives after the partner was lost.
        val p = partner ?: return
        busy = true
        model.issueInvoice(
            ctx, p, objectId, userId, selected, prefill?.settlementPaymentType, channel,
            onSuccess = { number ->
                busy = false
                reload++
                scope.launch {
                    // showSnackbar suspends until the message is dismissed, so navigating back
                    // waits until the user has seen the invoice number.
                    snackbar.showSnackbar("Издадена фактура № $number")
                    if (returnAfterSuccess) navController.popBackStack()
                }
            },
            onError = { message ->
                busy = false
                scope.launch { snackbar.showSnackbar(message) }
            },
        )
    }

    fun submit() {
        // The checks run in this order: no object, nothing ticked, a delivery with a blank number,
        // delivery registration, sales with a channel choice, sales without one.
        when {
            objectId <= 0 -> scope.launch { showNoObjectSelected(snackbar) }
            selected.isEmpty() -> scope.launch {
                snackbar.showSnackbar(if (kind == InvoicingKind.SALES) "Изберете продажби за фактуриране." else "Изберете доставки.")
            }
            kind == InvoicingKind.DELIVERIES && supplierInvoiceNumber.isBlank() -> scope.launch { showInvoiceNumberPrompt(snackbar) }
            kind == InvoicingKind.DELIVERIES -> {
                busy = true
                // partner!! relies on the button being enabled only when a partner is set. The
                // number field is cleared only on success, so after an error it still holds what
                // the user typed.
                model.receiveDeliveryInvoice(
                    ctx, partner!!.id, objectId, userId, supplierInvoiceNumber, selected,
                    onSuccess = { number ->
                        busy = false
                        supplierInvoiceNumber = ""
                        reload++
                        scope.launch { showRegisteredInvoice(snackbar, number, prefill?.returnToReportsOnSuccess == true, navController) }
                    },
                    onError = { message ->
                        busy = false
                        scope.launch { snackbar.showSnackbar(message) }
                    },
                )
            }
            // Shows the channel dialog. The invoice is issued only from its onChoose callback.
            PrintChannelResolver.shouldOfferChoice(ctx, PRINT_ON_SAVE_INVOICING) -> showChannelChoice = true
            else -> issue(null)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Фактуриране") },
                navigationIcon = {
                    IconButton(onClick = { debouncedBack.pop() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The tab index is the enum ordinal, so the order of the Tab calls must follow the
            // order of InvoicingKind.
            TabRow(selectedTabIndex = kind.ordinal) {
                Tab(selected = kind == InvoicingKind.SALES, onClick = { kind = InvoicingKind.SALES }, text = { Text("Продажби") })
                Tab(selected = kind == InvoicingKind.DELIVERIES, onClick = { kind = InvoicingKind.DELIVERIES }, text = { Text("Доставки") })
            }
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Disabled without an object, the same state in which the partners were never
                // loaded.
                OutlinedButton(onClick = { showPartnerPicker = true }, enabled = objectId > 0, modifier = Modifier.fillMaxWidth()) {
                    Text(partner?.company ?: if (kind == InvoicingKind.SALES) "Изберете клиент" else "Изберете доставчик")
                }
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The empty message appears only after a partner is picked and its load has
                // finished, not while loading or before any choice.
                if (partner != null && !loading && docs.isEmpty()) {
                    Text("Няма документи без фактура.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The list block runs at layout time: it reads this composition's list, not the state,
                // so its size always matches the one saleItem renders.
                val shown = docs
                val saleItem = remember(shown) { InvoicingSaleItem(shown, selectedKeys) }
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The key "type/number" is unique per document, so rows keep their state
                    // across reloads.
                    items(count = shown.size, key = { "${shown[it].operationType}/${shown[it].documentNumber}" }) { index ->
                        saleItem(this, index)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (kind == InvoicingKind.DELIVERIES) {
                        OutlinedTextField(
                            value = supplierInvoiceNumber,
                            onValueChange = { supplierInvoiceNumber = it },
                            label = { Text("Номер на фактурата") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        Text(
                            "Избрани: ${selected.size} · Сума: ${String.format("%.2f", selected.sumOf { it.docTotal })}",
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // busy is set before each request and cleared in both callbacks, so a double
                    // tap cannot send a second request while one is running.
                    Button(onClick = { submit() }, enabled = !busy && partner != null) {
                        Text(if (kind == InvoicingKind.SALES) "Издай фактура" else "Регистрирай")
                    }
                }
            }
        }
    }

    if (showPartnerPicker) {
        // Creating and looking up partners are switched off here: both callbacks answer at once
        // with failure. The query is reset on both pick and dismiss.
        PartnerSearchDialog(
            partners = partners,
            partnerGroups = partnerGroups,
            canCreatePartner = false,
            pickSupplier = kind == InvoicingKind.DELIVERIES,
            searchQuery = partnerQuery,
            onSearchChange = { partnerQuery = it },
            initialPartnerGroupId = null,
            onPartnerGroupFilterChange = {},
            onPartnerSelected = {
                partner = it
                showPartnerPicker = false
                partnerQuery = ""
            },
            onLookupPartner = { _, onResult -> onResult(false, "", null) },
            onCreatePartner = { _, onResult -> onResult(false, "Не е позволено", null) },
            onDismiss = {
                showPartnerPicker = false
                partnerQuery = ""
            },
        )
    }

    if (showChannelChoice) {
        PrintChannelChoiceDialog(
            title = "Печат на фактурата",
            onChoose = {
                showChannelChoice = false
                issue(it)
            },
            onDismiss = { showChannelChoice = false },
        )
    }
}

/** The Manager's partners (the synced ones when it can't be reached, or offline by choice). */
private suspend fun loadInvoicingPartners(model: OrdersViewModel, ctx: Context): Pair<List<PartnerDTO>, List<PartnersGroupDTO>> =
    withContext(Dispatchers.IO) {
        // The cache is read first even when online, so each list has something to fall back on.
        val cached = OfflineMasterDataCache.readPartners(ctx) to OfflineMasterDataCache.readPartnerGroups(ctx)
        if (OfflineConnectionMode.isExplicitOffline(ctx) || !model.isManagerReachableQuick(ctx)) {
            cached
        } else {
            (model.api.getPartners().body() ?: cached.first) to (model.api.getPartnersGroups().body() ?: cached.second)
        }
    }

/** "Продажба № 41", "Доставка № 17". */
internal fun operationLabel(operationType: Int, documentNumber: Int): String =
    (if (operationType == 1) "Доставка" else "Продажба") + " № $documentNumber"

/** The document's time ("12.01.2026 10:15"), else its date ("12.01.2026"), else a dash. */
internal fun formatDocDateTime(userRealTime: String?, fallback: String?): String =
    runCatching {
        // Turns "yyyy-MM-dd HH:mm:ss.SSS" into an ISO local date-time by swapping the space for
        // 'T' and dropping the fraction. A null value throws inside runCatching, which moves on to
        // the fallback.
        LocalDateTime.parse(userRealTime!!.trim().replace(' ', 'T').substringBefore('.'))
            .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
    }.recoverCatching {
        // Only the first ten characters, the ISO date, are parsed. If both parses fail, the result
        // is the dash.
        LocalDate.parse(fallback!!.trim().take(10)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }.getOrDefault("—")
