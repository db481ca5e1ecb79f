package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastpos.data.local.OfflineOrderRepository
import com.lanlavo.fastpos.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastpos.data.local.offline.OfflinePartnerMarkersCache
import com.lanlavo.fastpos.data.local.offline.OfflinePendingCounts
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.local.offline.OfflineSyncErrorItem
import com.lanlavo.fastpos.data.local.offline.OfflineSyncProgress
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastpos.data.model.StartupConfigDTO
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastpos.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastpos.data.model.LocationDTO
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.PartnerLookupInfoDTO
import com.lanlavo.fastpos.data.network.MicroinvestApiService
import com.lanlavo.fastpos.data.network.RetrofitClient
import com.lanlavo.fastpos.ui.screens.fetchPartnerLookup
import com.lanlavo.fastpos.offline.OfflineSyncOutcome
import com.lanlavo.fastpos.update.LicenseCheckOutcome
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.BarcodeCatalogIndex
import com.lanlavo.fastpos.util.DevicePreferences
import com.lanlavo.fastpos.util.GoodsVisibilityFilter
import com.lanlavo.fastpos.util.LabelPrinting
import com.lanlavo.fastpos.util.OfflineConnectionMode
import com.lanlavo.fastpos.util.OperationPermissions
import com.lanlavo.fastpos.util.OrderReceiptFormatter
import com.lanlavo.fastpos.util.PosPartnerPreferences
import com.lanlavo.fastpos.util.SettingsDiagnostics
import com.lanlavo.fastpos.util.StornoFiscalBonFormData
import com.lanlavo.fastpos.util.StornoPostSettlementScenario
import com.lanlavo.fiscal.FiscalPrintResult
import java.net.InetSocketAddress
import java.net.Socket
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val PREF_ORDER_DRAFT_JSON_REVISION = "order_draft_json_revision"

private const val PREF_ORDER_DRAFT_JSON_TRANSFER_REQUEST = "order_draft_json_transfer_request"

private const val PREF_ORDER_DRAFT_JSON_STORNO_CREDIT = "order_draft_json_storno_credit"

private const val ORDER_DRAFT_STYLE_REVISION = "revision"

private const val ORDER_DRAFT_STYLE_TRANSFER = "transfer"

private const val ORDER_DRAFT_STYLE_TRANSFER_REQUEST = "transfer_request"

private const val ORDER_DRAFT_STYLE_DELIVERY = "delivery"

private const val ORDER_DRAFT_STYLE_STORNO_CREDIT = "storno_credit"

private const val ORDER_DRAFT_STYLE_POS = "pos"

private const val ORDER_DRAFT_STYLE_SALE = "sale"

private const val PREF_LICENSE_LAST_ONLINE_OK_MS = "license_last_online_ok_ms"

private const val OFFLINE_BLANKA_NO_FAVORITES_MSG =
    "Няма любими стоки или няма връзка с Мениджъра."

private const val STORNO_SALES_OFFLINE_MSG =
    "Няма връзка с Manager — показват се само локално записани продажби. Проверете мрежата и настройките на Manager."

private const val OFFLINE_LICENSE_GRACE_DAYS = 14L

private const val MANAGER_REACHABILITY_TTL_MS = 15_000L

/**
 * The app's one view model: the activity's instance serves the whole main graph (the licence gate,
 * the document screens, settlements, invoicing, reports and the offline sync). Most of its work
 * lives in the extension functions beside this file.
 */
class OrdersViewModel : ViewModel() {

    // region start: state, context and licence
    /** The Manager client; read on each use, so a new address (RetrofitClient.init) takes effect. */
    val api: MicroinvestApiService get() = RetrofitClient.getApiService()

    /** The Manager client with long timeouts, for the heavy loads. */
    val heavyApi: MicroinvestApiService get() = RetrofitClient.getHeavyApiService()

    internal val _newOrderState = MutableStateFlow(NewOrderUiState())
    val newOrderState: StateFlow<NewOrderUiState> = _newOrderState.asStateFlow()

    internal val _ordersState = MutableStateFlow(OrdersUiState())
    val ordersState: StateFlow<OrdersUiState> = _ordersState.asStateFlow()

    private val _userSecurityRevision = MutableStateFlow(0)

    /** Bumped whenever the user's rights change, so screens keyed on it read them again. */
    val userSecurityRevision: StateFlow<Int> = _userSecurityRevision.asStateFlow()

    /** The application context, once bindContext has run. */
    var appContext: Context? = null

    var offlineRepo: OfflineOrderRepository? = null

    /** The reports' documents by kind, filter and object; dropped when the object or Manager changes. */
    internal val reportsDocumentsCache: MutableMap<ReportsCacheKey, ReportsCacheEntry> = ConcurrentHashMap()

    /** The latest load of each reports kind: a load that another has overtaken is dropped. */
    internal val ordersLoadGenerationByKind: MutableMap<ReportsLoadKind, Int> = ConcurrentHashMap()

    data class ReportsCacheKey(val kind: ReportsLoadKind, val filter: OrdersUserRealTimeFilter, val objectId: Int)

    data class ReportsCacheEntry(val documents: List<SaleDocumentMetaDTO>)

    private var pendingOrdersJob: Job? = null
    private var silentMasterRefreshJob: Job? = null

    /** Binds the application context and follows the offline order queue (the collector starts once). */
    fun bindContext(context: Context) {
        val app = context.applicationContext
        appContext = app
        if (pendingOrdersJob?.isActive == true) return
        pendingOrdersJob = viewModelScope.launch(Dispatchers.IO) { bindContext(this, app) }
    }

    /** Runs the licence check (LicenseCheck) off the main thread; [onResult] gets the outcome on the main thread. */
    fun checkLicense(context: Context, onResult: (LicenseCheckOutcome) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) { LicenseCheck(context, this@OrdersViewModel, onResult).run() }
    }

    /** The last successful online check is at most OFFLINE_LICENSE_GRACE_DAYS old. */
    fun canUseCachedLicense(prefs: SharedPreferences): Boolean {
        val lastOk = prefs.getLong(PREF_LICENSE_LAST_ONLINE_OK_MS, 0L)
        if (lastOk <= 0L) return false
        return System.currentTimeMillis() - lastOk in 0..TimeUnit.DAYS.toMillis(OFFLINE_LICENSE_GRACE_DAYS)
    }

    suspend fun isManagerReachableQuick(context: Context): Boolean =
        withContext(Dispatchers.IO) { managerReachableQuickSuspend(context, ::probeManagerEndpointReachable) }

    /** A plain TCP connect to the stored Manager address with a short timeout: quick, and no licence headers needed. */
    private fun probeManagerEndpointReachable(context: Context): Boolean {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val ip = prefs.getString("manager_ip", "")?.trim().orEmpty()
        if (ip.isEmpty()) return false
        val port = prefs.getString("manager_port", "18701")?.trim()?.toIntOrNull() ?: 18701
        return runCatching { Socket().use { it.connect(InetSocketAddress(ip, port), 1500) } }.isSuccess
    }

    fun isLicenseConnectivityFailure(e: Exception): Boolean = SettingsDiagnostics.isNetworkOrConnectionFailure(e)

    /**
     * [OBJECT ISOLATION] The offline cache belongs to one Manager, object and data generation: when
     * the bootstrap names another, the cached master data and reports are dropped. The user is
     * stored beside them; a user switch keeps the cache.
     */
    fun checkAndInvalidateCache(context: Context, dataGeneration: Long, objectId: Int, managerKey: String, userId: Int) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val changed = prefs.contains("cached_object_id") && (
            prefs.getLong("cached_data_generation", 0L) != dataGeneration ||
                prefs.getInt("cached_object_id", -1) != objectId ||
                prefs.getString("cached_manager_endpoint", "") != managerKey
            )
        if (changed) {
            OfflineMasterDataCache.clearAllForOnlineMode(context)
            reportsDocumentsCache.clear()
            _newOrderState.value = NewOrderUiState()
        }
        prefs.edit()
            .putLong("cached_data_generation", dataGeneration)
            .putInt("cached_object_id", objectId)
            .putString("cached_manager_endpoint", managerKey)
            .putInt("cached_user_id", userId)
            .apply()
    }

    fun notifyUserSecurityChanged() {
        _userSecurityRevision.update { it + 1 }
    }

    /** Explicit offline mode: the Manager is not asked; the last online check must be recent enough. */
    suspend fun resolveExplicitOfflineLicenseOutcome(context: Context, prefs: SharedPreferences): LicenseCheckOutcome =
        if (canUseCachedLicense(prefs)) {
            LicenseCheckOutcome.Ok("Офлайн режим")
        } else {
            LicenseCheckOutcome.LicenseBlocked(
                "Офлайн режимът изисква успешна проверка на лиценза в Мениджъра през последните " +
                    "$OFFLINE_LICENSE_GRACE_DAYS дни. Изключете офлайн режима и се свържете с Мениджъра."
            )
        }

    /** The Manager can't be reached: the cached licence serves while the last online check is recent enough. */
    fun licenseOutcomeFromCachedLicense(context: Context, prefs: SharedPreferences): LicenseCheckOutcome =
        if (canUseCachedLicense(prefs)) {
            LicenseCheckOutcome.Ok("Няма връзка с Мениджъра — работа с кеширан лиценз.")
        } else {
            LicenseCheckOutcome.LicenseBlocked(
                "Няма връзка с Мениджъра, а последната успешна проверка на лиценза е отпреди повече от " +
                    "$OFFLINE_LICENSE_GRACE_DAYS дни."
            )
        }

    /**
     * On a network coming back: refreshes the offline master-data cache in the background, only when
     * idle (no refresh running, no document loading or saving) and not in explicit offline mode.
     */
    fun requestSilentMasterRefreshIfIdle(context: Context) {
        val app = context.applicationContext
        synchronized(this) {
            if (silentMasterRefreshJob?.isActive == true || isOfflineSyncRunning) return
            val state = _newOrderState.value
            if (state.isLoading || state.isSaving || OfflineConnectionMode.isExplicitOffline(app)) return
            val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // Without a device token (licence not passed yet) the Manager refuses the proxy calls.
            if (prefs.getString("device_token", "").isNullOrBlank()) return
            silentMasterRefreshJob = viewModelScope.launch(Dispatchers.IO) {
                // Silent: a failed refresh leaves the cache as it was.
                runCatching { OfflineRepository.get(app).refreshMasterDataCache { } }
            }
        }
    }

    /**
     * Writes the catalogue, stock and lots held in memory to the offline cache, since the process
     * may be killed after onStop; an empty list never replaces what the cache holds.
     */
    fun persistOfflineNomenclatureToPreferences(context: Context) {
        val state = _newOrderState.value
        if (state.items.isNotEmpty()) OfflineMasterDataCache.writeItems(context, state.items)
        if (state.storeItems.isNotEmpty()) OfflineMasterDataCache.writeStoreMap(context, state.storeItems)
        if (state.storeLotsByItem.isNotEmpty()) {
            OfflineMasterDataCache.writeStoreLotsByItem(context, state.storeLotsByItem)
        }
    }
    // endregion start

    // region data: reports kinds
    /** Which documents a reports screen lists (online from the Manager, offline from the outbox). */
    enum class ReportsLoadKind { SALES, DELIVERIES, STORNO, CREDIT_NOTE }
    // endregion data

    // region util: receipt printing
    // endregion util

    // region login-home: login and current user
    /**
     * A user switch confirmed by the Manager (devices/switch-user): stores the new user's
     * configuration as the licence check stores the bootstrap's, on the same object rule, and
     * tells the screens that the rights changed.
     */
    fun applyStartupConfigForSwitchUser(context: Context, config: StartupConfigDTO) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val allowed = config.allowedObjectIds
        val objectId = if (config.lockUsersByObject && allowed.isNotEmpty() && config.objectId !in allowed) {
            allowed.first()
        } else {
            config.objectId
        }
        // Same Manager and data generation: the cache is dropped only when the object changes.
        val managerKey = prefs.getString("manager_ip", "") + ":" + prefs.getString("manager_port", "18701")
        checkAndInvalidateCache(context, prefs.getLong("cached_data_generation", 0L), objectId, managerKey, config.userId)
        prefs.edit()
            .putInt("user_id", config.userId)
            .putString("user_name", config.userName)
            .putInt("object_id", objectId)
            .putString("object_name", config.objectName)
            .putBoolean("vat_included", config.vatIncluded)
            .putInt("work_mode", config.workMode)
            .putFloat("max_discount_percent", config.maxDiscountPercent.toFloat().coerceIn(0f, 100f))
            .putBoolean("lock_users_by_object", config.lockUsersByObject)
            .putBoolean("number_documents_by_object", config.numberDocumentsByObject)
            .putString("allowed_object_ids", allowed.joinToString(","))
            .putBoolean("allow_price_rules", config.allowPriceRules)
            .putBoolean("allow_edit_sale_price", config.allowEditSalePrice)
            .putBoolean("show_available_quantities", config.showAvailableQuantities)
            .putBoolean("show_cost_prices", config.showCostPrices)
            .putBoolean("allow_negative_store", config.allowNegativeStore)
            .apply()
        OperationPermissions.storeBlockedControls(prefs, config.blockedControls)
        _newOrderState.update {
            it.copy(
                allowPriceRules = config.allowPriceRules,
                allowEditSalePrice = config.allowEditSalePrice,
                showAvailableQuantities = config.showAvailableQuantities,
                showCostPrices = config.showCostPrices,
                maxDiscountPercent = config.maxDiscountPercent.coerceIn(0.0, 100.0),
                vatIncluded = config.vatIncluded,
                workMode = config.workMode,
                allowNegativeStore = config.allowNegativeStore,
            )
        }
        setCurrentUser(config.userId)
        notifyUserSecurityChanged()
    }
    // endregion login-home

    // region sale-pos: document entry, rows, drafts, submit, POS queue
    /** A parked POS sale as its chip shows it; PosSaleQueueStore keeps its rows. */
    data class PosQueuedSaleUi(
        val id: String,
        val sequenceNumber: Int,
        val partnerName: String,
        val lineCount: Int,
    )

    /** What a saved document prints on the receipt printer. */
    enum class SubmitPrintMode { DEFAULT_FROM_SETTINGS, INVOICE, CREDIT_NOTE, TRADE_DOCUMENT }

    internal val _posSaleQueue = MutableStateFlow<List<PosQueuedSaleUi>>(emptyList())

    /** The parked POS sales, oldest first. */
    val posSaleQueue: StateFlow<List<PosQueuedSaleUi>> = _posSaleQueue.asStateFlow()

    internal val _offlineUiState = MutableStateFlow(OfflineUiState())

    /** The no-connection dialog of a save and the messages of the send-later queue. */
    val offlineUiState: StateFlow<OfflineUiState> = _offlineUiState.asStateFlow()

    internal val _priceRulePreview = MutableStateFlow<List<OrderRulePreviewRow>>(emptyList())

    /** The rows the Manager's price rules change, shown for confirmation before the save. */
    val priceRulePreview: StateFlow<List<OrderRulePreviewRow>> = _priceRulePreview.asStateFlow()

    /** The rows of a save that waits for an answer (send later, or the price-rule preview). */
    internal var rowsAwaitingAnswer: List<CreateOperationDTO> = emptyList()

    internal var masterDataJob: Job? = null
    internal var catalogJob: Job? = null

    fun switchOrderDraftStyle(style: String, context: Context) {
        val current = _newOrderState.value
        if (current.orderDraftStyle == style) return
        // The open document of the other kind stays as its draft; this kind starts empty.
        if (current.selectedRows.isNotEmpty()) saveDraft(context)
        _newOrderState.value = current.clearedDocument().copy(orderDraftStyle = style)
    }

    fun setOperationType(operationType: Int) {
        _newOrderState.update { it.copy(selectedOperationType = operationType) }
    }

    /** Master data of a sale, POS, delivery, storno or transfer request (online, else the offline cache). */
    fun loadSaleDeliveryBootstrap(context: Context, fallbackTradeObjectId: Int) =
        loadDocumentMasterDataImpl(context, fallbackTradeObjectId)

    fun loadNewOrderData(context: Context, fallbackTradeObjectId: Int = -1) =
        loadDocumentMasterDataImpl(context, fallbackTradeObjectId)

    fun loadRevisionBootstrap(context: Context) = loadDocumentMasterDataImpl(context, -1)

    /** The stock (and, when missing, the catalogue) of the selected object. */
    fun ensureSaleDeliveryCatalogLoaded(context: Context, forceRefresh: Boolean = false) =
        ensureSaleDeliveryCatalogLoadedImpl(context, forceRefresh)

    fun setLocation(chosen: LocationDTO) {
        val s = _newOrderState.value
        // The entry's default object comes as id and name only: the loaded object (the Manager's,
        // or offline the cached one) carries its price group.
        val location = s.locations.firstOrNull { it.id == chosen.id } ?: chosen
        if (s.selectedLocation == location) return
        _newOrderState.value = s.copy(selectedLocation = location)
    }

    fun setCurrentUser(userId: Int) {
        _newOrderState.update { s ->
            s.copy(
                currentUserId = userId,
                currentUserLevel = s.users.firstOrNull { it.id == userId }?.userLevel ?: s.currentUserLevel,
            )
        }
    }

    fun setPartner(partner: PartnerDTO?) {
        _newOrderState.update {
            it.copy(selectedPartner = partner, partnerItemMarkers = emptyMap(), partnerItemQuantities = emptyMap())
        }
        if (partner != null) viewModelScope.launch { loadPartnerItemMarkers(partner.id) }
    }

    fun setNote(note: String) {
        _newOrderState.update { it.copy(note = note) }
    }

    fun setDocumentDiscountPercent(percent: Double) {
        _newOrderState.update { it.copy(documentDiscountPercent = clampDocumentDiscountPercent(percent, it.maxAllowedDiscount())) }
    }

    fun addRow(item: ItemDTO, quantity: Double, priceOut: Double) = addRowImpl(item, quantity, priceOut)

    /** A scan with "quantity 1 on scan" on: one piece at the catalogue price. */
    fun addRowAutoQtyOne(item: ItemDTO) = addRowImpl(item, 1.0, _newOrderState.value.catalogSalePrice(item))

    /** A revision scan counts one more piece of the item. */
    fun addRevisionRowFromItem(item: ItemDTO) = addRowAutoQtyOne(item)

    /**
     * A scan of a barcode template (weight, lot, expiry): adds the row when the barcode (or the
     * "quantity 1" setting) gives a quantity; false leaves the row to the item picker.
     */
    fun tryAutoAddRowFromTemplateScan(
        item: ItemDTO,
        template: String,
        quantity: Double?,
        lot: String?,
        expiryIso: String?,
        autoQtyOne: Boolean,
    ): Boolean = tryAutoAddRowFromTemplateScanImpl(item, template, quantity, lot, expiryIso, autoQtyOne)

    /** A row from the item picker's form: added, or in place of [replaceIndex]. */
    fun addPickedRow(
        item: ItemDTO,
        quantity: Double,
        priceOut: Double,
        lineDiscountPercent: Double,
        lot: String,
        lotId: Int,
        lotEndDate: String?,
        lotProductionDate: String?,
        lotSerialNo: String?,
        storageLocation: String?,
        replaceIndex: Int?,
    ) = addPickedRowImpl(
        item, quantity, priceOut, lineDiscountPercent, lot, lotId, lotEndDate, lotProductionDate,
        lotSerialNo, storageLocation, replaceIndex,
    )

    fun updateRow(index: Int, row: OrderRow) {
        _newOrderState.update { s ->
            if (index !in s.selectedRows.indices) return@update s
            s.copy(selectedRows = s.selectedRows.toMutableList().also { it[index] = row })
        }
    }

    fun removeRow(index: Int) {
        _newOrderState.update { s ->
            if (index !in s.selectedRows.indices) return@update s
            s.copy(selectedRows = s.selectedRows.filterIndexed { i, _ -> i != index })
        }
    }

    fun setRowQuarantine(index: Int, quarantine: Boolean) {
        val row = _newOrderState.value.selectedRows.getOrNull(index) ?: return
        updateRow(index, row.copy(quarantine = quarantine))
    }

    /** Looks a scan up among the items: barcodes in memory first, then the Manager. */
    fun findItemsByBarcode(barcode: String, onResult: (List<ItemDTO>) -> Unit) {
        viewModelScope.launch {
            findItemsByBarcodeSuspend(barcode, onResult, api, _newOrderState, ::findItemsInMemoryByBarcode)
        }
    }

    /** An item code (or catalogue number) typed or scanned; falls back to the barcode lookup. */
    fun findItemsByCode(code: String, onResult: (List<ItemDTO>) -> Unit) {
        viewModelScope.launch {
            findItemsByCodeSuspend(code, onResult, _newOrderState, ::itemMatchesExactCode, ::findItemsByBarcode)
        }
    }

    fun findItemsInMemoryByBarcode(barcode: String): List<ItemDTO> {
        val s = _newOrderState.value
        val hidden = GoodsVisibilityFilter.hiddenGoodsGroupIds(s.itemGroups)
        return BarcodeCatalogIndex.forItems(s.items).findPlainBarcodeMatches(barcode)
            .filter { !it.deleted && (it.groupId == null || it.groupId !in hidden) }
    }

    fun itemMatchesExactCode(item: ItemDTO, code: String): Boolean =
        listOf(item.code, item.catalog1, item.catalog2, item.catalog3)
            .any { it?.trim()?.equals(code, ignoreCase = true) == true }

    fun saveDraft(context: Context) {
        val s = _newOrderState.value
        val prefs = AppUserPreferences.prefs(context)
        val key = orderDraftPrefKey(s.orderDraftStyle)
        // An empty form leaves no draft behind.
        if (s.selectedRows.isEmpty() && s.note.isBlank()) {
            prefs.edit().remove(key).apply()
        } else {
            prefs.edit().putString(key, revisionDraftJsonFromState(s)).apply()
        }
    }

    /** Brings back the draft of the open kind (its rows, client, object, note and discount). */
    fun tryRestoreDraft(context: Context) {
        val s = _newOrderState.value
        val raw = AppUserPreferences.prefs(context).getString(orderDraftPrefKey(s.orderDraftStyle), null) ?: return
        val draft = pendingRevisionDraft(raw) ?: return
        val maxAllowed = s.maxAllowedDiscount()
        val rows = restoreRowsFromRevisionPending(s, draft, maxAllowed)
        if (rows.isEmpty() && draft.note.isBlank()) return
        _newOrderState.value = s.copy(
            selectedRows = rows,
            selectedPartner = draft.partnerId?.let { id -> s.partners.firstOrNull { it.id == id } } ?: s.selectedPartner,
            selectedLocation = draft.locationId?.let { id -> s.locations.firstOrNull { it.id == id } } ?: s.selectedLocation,
            note = draft.note,
            documentDiscountPercent = clampDocumentDiscountPercent(draft.documentDiscountPercent, maxAllowed),
        )
    }

    fun clearDraft(context: Context) {
        AppUserPreferences.prefs(context).edit()
            .remove(orderDraftPrefKey(_newOrderState.value.orderDraftStyle))
            .apply()
    }

    private fun orderDraftPrefKey(style: String): String = when (style) {
        ORDER_DRAFT_STYLE_REVISION -> PREF_ORDER_DRAFT_JSON_REVISION
        ORDER_DRAFT_STYLE_TRANSFER_REQUEST -> PREF_ORDER_DRAFT_JSON_TRANSFER_REQUEST
        ORDER_DRAFT_STYLE_STORNO_CREDIT -> PREF_ORDER_DRAFT_JSON_STORNO_CREDIT
        // The other kinds follow the same naming: order_draft_json_sale, ..._pos, ...
        else -> "order_draft_json_$style"
    }

    /**
     * The screen has acted on a save. The hand-over to the payment (pendingSettlementAfterSale, and
     * app_settings pending_settlement_*) stays for the settlement screen.
     */
    fun consumeSubmitSuccess() {
        _newOrderState.update { it.copy(success = false) }
    }

    /** After the hand-over to the settlement the form starts empty. */
    fun resetFormAfterSubmitHandoff(context: Context) {
        _newOrderState.value = _newOrderState.value.clearedDocument()
        clearDraft(context)
    }

    /** Saves the open document: to the Manager, else locally (the offline outbox or the send-later queue). */
    fun submitOrder(context: Context) = submitOrderImpl(context)

    /** Posts the rows to the Manager (`POST api/proxy/operation`) and ends the save with its number. */
    suspend fun submitOrderInternal(lines: List<CreateOperationDTO>) = submitOrderInternalImpl(lines)

    /** The Manager answers (a quick connect); never in explicit offline mode. */
    suspend fun isManagerNetworkReachable(ctx: Context): Boolean = isManagerReachableQuick(ctx)

    /** The price-rule preview is confirmed: the rows go to the Manager with the rules' prices. */
    fun confirmPriceRulePreview() = confirmPriceRulePreviewImpl()

    fun dismissPriceRulePreview() {
        _priceRulePreview.value = emptyList()
        rowsAwaitingAnswer = emptyList()
        _newOrderState.update { it.copy(isSaving = false) }
    }

    /** "Send later" in the no-connection dialog: the document waits in the send-later queue. */
    fun sendLaterFromConnectivityDialog(context: Context) = sendLaterImpl(context)

    fun dismissConnectivityDialog() {
        rowsAwaitingAnswer = emptyList()
        _offlineUiState.update { it.copy(connectivityDialog = OfflineConnectivityDialogState()) }
        _newOrderState.update { it.copy(isSaving = false) }
    }

    fun consumeOfflineSnackbar() {
        _offlineUiState.update { it.copy(snackbarMessage = null) }
    }

    /** The stock in memory and in the offline cache follows a saved document. */
    suspend fun refreshLocalStockCacheAfterSubmit(
        ctx: Context,
        state: NewOrderUiState,
        rows: List<CreateOperationDTO>,
        online: Boolean,
    ) = refreshLocalStockCacheAfterSubmitImpl(ctx, state, rows, online)

    /** Prints a saved document on the receipt printer (print on save, reprints). */
    suspend fun queueOrderThermalPrint(
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        vatIncluded: Boolean,
        note: String,
        documentNumber: Int?,
        partnerName: String?,
        partnerBulstat: String?,
        partnerCity: String?,
        partnerAddress: String?,
        maxDiscountPercent: Double,
        operatorUserId: String?,
        objectId: String?,
        submitMode: SubmitPrintMode,
        partnerTaxNumber: String? = null,
        partnerMol: String? = null,
        orderPaymentTypeName: String? = null,
        templateType: OrderReceiptFormatter.ReceiptTemplateType? = null,
        partnerId: Int? = null,
        objectIdForBalance: Int? = null,
        cnDocumentNo: String? = null,
        relatedInvoiceForCreditNote: String? = null,
        relatedInvoiceDateForCreditNote: LocalDate? = null,
        settlementPaidAmount: Double? = null,
    ) {
        val ctx = appContext ?: return
        val rp = resolveThermalPrinter(AppUserPreferences.prefs(ctx)) ?: return
        // The save resumes on the main thread: the balance read and the send run on IO (a device
        // refuses a socket write on the main thread); the progress and result steps switch back.
        withContext(Dispatchers.IO) {
            queueOrderThermalPrintInternal(
                printMode = submitMode,
                receiptUserName = operatorUserId,
                prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE),
                receiptTemplateType = templateType,
                precomputedUnpaidBalance = null,
                partnerId = partnerId,
                ctx = ctx,
                rp = rp,
                objectIdForBalance = objectIdForBalance,
                note = note,
                rows = rows,
                documentDiscountPercent = documentDiscountPercent,
                maxDiscountPercent = maxDiscountPercent,
                documentNumber = documentNumber,
                partnerName = partnerName,
                partnerBulstat = partnerBulstat,
                partnerCity = partnerCity,
                partnerAddress = partnerAddress,
                vatIncluded = vatIncluded,
                pricesAlreadyDiscounted = false,
                objectDisplayName = objectId,
                // A credit note prints under its own number and date, with the invoice it corrects.
                invoiceNumberText = cnDocumentNo,
                invoiceDate = cnDocumentNo?.let { LocalDate.now() },
                paymentTypeName = orderPaymentTypeName,
                partnerTaxNo = partnerTaxNumber,
                partnerMol = partnerMol,
                relatedInvoiceNumberText = relatedInvoiceForCreditNote,
                relatedInvoiceDate = relatedInvoiceDateForCreditNote,
                settlementPaidAmount = settlementPaidAmount,
            )
        }
    }

    fun showPrintProgress(isInvoicePrint: Boolean, ctx: Context) {
        PrintingToast(isInvoicePrint, ctx).show()
    }

    fun showPrintResult(err: String?, ctx: Context) {
        PrintResultToast(err, ctx).show()
    }

    /** What the client still owes at the object (the Manager's open documents, else the offline cache). */
    suspend fun fetchPartnerOpenBalance(partnerId: Int, objectId: Int?): Double =
        fetchPartnerOpenBalanceImpl(partnerId, objectId)

    /** The client's favourite and last-ordered items (online, else the offline markers cache). */
    suspend fun loadPartnerItemMarkers(partnerId: Int) = loadPartnerItemMarkersImpl(partnerId)

    suspend fun createFavoriteAdditionSnapshot(ctx: Context, dto: FavoriteItemRequestDTO): OfflinePartnerMarkersCache.Snapshot =
        toggleLocalFavorite(ctx, dto, currentlyFavorite = false)

    suspend fun createFavoriteRemovalSnapshot(ctx: Context, dto: FavoriteItemRequestDTO): OfflinePartnerMarkersCache.Snapshot =
        toggleLocalFavorite(ctx, dto, currentlyFavorite = true)

    /** Adds the item to the client's favourites or takes it out (the picker's swipe). */
    fun toggleFavorite(context: Context, item: ItemDTO, onResult: (Boolean, String) -> Unit) {
        val s = _newOrderState.value
        val partner = s.selectedPartner
        val location = s.selectedLocation
        if (partner == null || location == null) {
            onResult(false, "Първо избери клиент и обект.")
            return
        }
        val app = context.applicationContext
        viewModelScope.launch {
            if (OfflineConnectionMode.isExplicitOffline(app) || !isManagerNetworkReachable(app)) {
                toggleFavoriteSnapshot(partner, item, location, s, onResult, app)
            } else {
                toggleFavoriteRequest(partner, item, location, s, onResult)
            }
        }
    }

    /** A client typed in by hand or from the company register: online at the Manager, else queued locally. */
    fun createPartner(
        context: Context,
        request: CreatePartnerRequestDTO,
        onResult: (Boolean, String, PartnerDTO?) -> Unit,
    ) = createPartnerImpl(context, request, onResult)

    /** The company-register lookup of the partner dialog. */
    fun lookupPartner(query: String, onResult: (Boolean, String, PartnerLookupInfoDTO?) -> Unit) {
        viewModelScope.launch { fetchPartnerLookup(query, api, onResult) }
    }

    /** Without a client the POS sale takes the default one of the settings. */
    fun applyPosDefaultPartner(context: Context) {
        val s = _newOrderState.value
        if (s.selectedPartner != null) return
        val id = PosPartnerPreferences.readDefaultPartnerId(context) ?: return
        s.partners.firstOrNull { it.id == id }?.let { setPartner(it) }
    }

    fun refreshPosSaleQueue(context: Context) = refreshPosSaleQueueImpl(context)

    /** Parks the open POS sale (it waits as a chip) and starts a new one; false when there is nothing to park. */
    fun parkPosSale(context: Context): Boolean = parkPosSaleImpl(context)

    /** Takes a parked sale back into the form (the open one is parked in its place). */
    fun restorePosQueuedSale(context: Context, id: String): Boolean = restorePosQueuedSaleImpl(context, id)

    /** After the POS payment: a new, empty POS sale with the default client. */
    fun preparePosNewSale(context: Context) {
        _newOrderState.value = _newOrderState.value.clearedDocument().copy(orderDraftStyle = ORDER_DRAFT_STYLE_POS)
        clearDraft(context)
        applyPosDefaultPartner(context)
        refreshPosSaleQueue(context)
    }
    // endregion sale-pos

    // region documents: delivery, transfer, transfer request, revision, labels
    /** The chosen supplier's delivery requests (OperType 12) at the object, newest first. */
    fun loadDeliveryRequestDocumentsForPartner(onSuccess: (List<DeliveryRequestDocUi>) -> Unit, onError: (String) -> Unit) =
        loadDeliveryRequestDocumentsImpl(onSuccess, onError)

    /** The chosen client's orders (OperType 19) at the object. */
    fun loadCustomerOrderDocumentsForPartner(onSuccess: (List<DeliveryRequestDocUi>) -> Unit, onError: (String) -> Unit) =
        loadCustomerOrderDocumentsForPartnerImpl(onSuccess, onError)

    fun loadCustomerOrderDocumentsForTransfer(
        objectId: Int,
        locationName: String,
        onSuccess: (List<DeliveryRequestDocUi>) -> Unit,
        onError: (String) -> Unit,
    ) = loadCustomerOrderDocumentsForTransferImpl(objectId, locationName, onSuccess, onError)

    /** Links the picked requests (orders) to the document: the pane shows them, the rows are ticked against them. */
    fun linkReferenceDocuments(deliveryDocs: List<DeliveryRequestDocUi>, customerDocs: List<DeliveryRequestDocUi>) {
        _newOrderState.update { withLinkedReferenceDocs(it, deliveryDocs, customerDocs) }
    }

    fun addPurchaseRowFromRequestSwipe(itemId: Int, qty: Double, note: String?): Int =
        addPurchaseRowFromRequestSwipeImpl(itemId, qty, note)

    fun addSaleRowFromOrderSwipe(line: OperationDTO): Int = addSaleRowFromOrderSwipeImpl(line)

    /** The object a transfer takes the goods to; its orders must be loaded again. */
    fun setTransferDestination(location: LocationDTO?) {
        _newOrderState.update {
            if (it.transferDestinationLocation?.id == location?.id) it
            else withLinkedReferenceDocs(it.copy(transferDestinationLocation = location), it.linkedDeliveryRequestDocuments, emptyList())
        }
    }

    /** "Зареди от групи" of a revision: the goods of the groups that the object stocks, counted as the stock says. */
    fun loadRevisionGroups(groupIds: Set<Int>) = loadRevisionGroupsImpl(groupIds)

    /** The revision's lines of one good and lot made one. */
    fun summarizeRevisionRows() {
        _newOrderState.update { s ->
            s.copy(
                selectedRows = s.selectedRows.groupBy { it.item.id to it.lot }.values
                    .map { rows -> rows.first().copy(quantity = rows.sumOf { it.quantity }) },
            )
        }
    }

    fun clearRows() {
        _newOrderState.update { it.copy(selectedRows = emptyList(), revisionGoodsLoadedFromStock = emptySet()) }
    }

    fun removeZeroQtyRows() {
        _newOrderState.update { s -> s.copy(selectedRows = s.selectedRows.filter { it.quantity > 1e-9 }) }
    }

    /**
     * A transfer request: the work store (its stock in storeItems) asks the other store (its stock
     * in transferDestinationStoreItems) for goods.
     */
    fun ensureTransferRequestStores(
        context: Context,
        primaryStoreId: Int,
        secondaryStoreId: Int,
        primaryStoreName: String,
        secondaryStoreName: String,
    ) = ensureTransferRequestStoresImpl(context, primaryStoreId, secondaryStoreId, primaryStoreName, secondaryStoreName)

    /** Adds the Manager's suggested lines for the cover days; [onFinished] gets added, skipped and the message. */
    fun loadTransferRequestSuggestions(coverDays: TransferRequestCoverDays, onFinished: (Int, Int, String) -> Unit) =
        loadTransferRequestSuggestionsImpl(coverDays, onFinished)

    /** The Labels document: a label of each line (its quantity as the copies) on the label printer of the settings. */
    fun printDocumentLabels(context: Context, onResult: (String) -> Unit) {
        val s = _newOrderState.value
        val app = context.applicationContext
        viewModelScope.launch {
            val message = withContext(Dispatchers.IO) {
                LabelPrinting.printLabels(
                    app, LabelPrinting.resolveTemplate(app), s.selectedRows, LabelPrinting.companyName(app),
                    OfflineMasterDataCache.readBaseCurrencyCode(app) ?: "EUR", s.itemGroups, s.note,
                )
            }
            onResult(message)
        }
    }

    /** The date the delivery arrived: the purchase document's date. */
    fun setDeliveryDate(date: LocalDate) {
        _newOrderState.update { it.copy(deliveryDate = date, deliveryDaysOffset = (date.toEpochDay() - LocalDate.now().toEpochDay()).toInt()) }
    }
    // endregion documents

    // region storno: storno and credit note
    /** A sale found by one of its items, prepared for the storno document to open in its pick dialog. */
    data class ArmedSaleItemSearchStorno(val pick: StornoCreditSalePickUi, val monthsAgo: Int)

    /**
     * A saved document whose print waits for its payment (a storno, a credit note): what the
     * settlement screen prints once the payment is in.
     */
    data class DeferredSettlementReceiptPrint(
        val operationType: Int,
        val documentNumber: Int,
        val partnerId: Int?,
        val objectId: Int?,
        val rows: List<OrderRow>,
        val documentDiscountPercent: Double,
        val vatIncluded: Boolean,
        val maxDiscountPercent: Double,
        val note: String,
        val partnerName: String?,
        val partnerBulstat: String?,
        val partnerCity: String?,
        val partnerAddress: String?,
        val partnerTaxNo: String?,
        val partnerMol: String?,
        val operatorPrintName: String?,
        val objectPrintName: String?,
        val sourceSaleOperationType: Int?,
        val sourceSaleDocumentNumber: Int?,
        val stornoFiscalBonForm: StornoFiscalBonFormData?,
        val stornoPostSettlementScenario: StornoPostSettlementScenario?,
        val isComplaintProtocol: Boolean,
        val receiptTemplateType: OrderReceiptFormatter.ReceiptTemplateType?,
        val documentDate: String?,
        /** The source sale's invoice, which a credit note refers to. */
        val relatedInvoiceNumber: String? = null,
    )

    /** The sale whose thermal receipt printThermalSaleReceipt prints. */
    data class FiscalSalePrintSource(
        val rows: List<OrderRow>,
        val documentDiscountPercent: Double,
        val maxDiscountPercent: Double,
        val partnerName: String?,
        val vatIncluded: Boolean,
    )

    private var armedSaleItemSearchStorno: ArmedSaleItemSearchStorno? = null

    var deferredSettlementReceiptPrint: DeferredSettlementReceiptPrint? = null

    /** The storno fiscal-bon data confirmed for the document whose payment comes next. */
    var pendingStornoFiscalBonFormForSettlement: StornoFiscalBonFormData? = null

    /** The armed sale, once: the storno document's pick dialog opens on it. */
    fun consumeArmedSaleItemSearchStorno(): ArmedSaleItemSearchStorno? =
        armedSaleItemSearchStorno.also { armedSaleItemSearchStorno = null }

    /**
     * The client's sales of one month back (0: this month) at the object that hold the item (of
     * the lot, when given), newest first; the newest is armed for the storno document, whose pick
     * dialog opens on it alone. [onResult] gets the found sales on the main thread.
     */
    fun armSaleItemSearchStorno(
        partnerId: Int,
        objectId: Int,
        goodId: Int,
        lotName: String?,
        lotId: Int?,
        monthsAgo: Int,
        onResult: (List<StornoCreditSalePickUi>) -> Unit,
        onError: (String) -> Unit,
    ) {
        val first = LocalDate.now().minusMonths(monthsAgo.toLong()).withDayOfMonth(1)
        viewModelScope.launch {
            val found = runCatching {
                searchSalesContainingItemViaOperations(
                    first.toString(), first.plusMonths(1).minusDays(1).toString(), objectId, partnerId, goodId, lotName, lotId,
                )
            }
            withContext(Dispatchers.Main) {
                found.onSuccess { picks ->
                    armedSaleItemSearchStorno = picks.firstOrNull()?.let { ArmedSaleItemSearchStorno(it, monthsAgo) }
                    onResult(picks)
                }.onFailure { onError(it.message ?: "Грешка при търсене на продажби.") }
            }
        }
    }

    /** The client's sales of one month back (0: this month) for the storno's source. */
    fun loadStornoSalePicks(monthsAgo: Int, onLoaded: (List<StornoCreditSalePickUi>) -> Unit, onError: (String) -> Unit) =
        loadStornoSalePicksImpl(monthsAgo, onLoaded, onError)

    suspend fun fetchPartnerSaleOperationsForStorno(
        opType: Int,
        partnerId: Int,
        objectId: Int,
        dateFrom: String,
        dateTo: String,
    ): List<OperationDTO> = fetchPartnerSaleOperationsForStornoImpl(opType, partnerId, objectId, dateFrom, dateTo)

    /** The picked sale's lines go to the request pane, to be swiped into the storno. */
    fun loadStornoSourceSale(pick: StornoCreditSalePickUi, onError: (String) -> Unit) = loadStornoSourceSaleImpl(pick, onError)

    fun addStornoRowFromSaleSwipe(line: OperationDTO): Int = addStornoRowFromSaleSwipeImpl(line)

    /** Saves the storno (operation 34) and hands over to its payment. */
    fun submitStorno(context: Context) = submitStornoImpl(context)

    fun clearPendingStornoPrefs() = clearPendingStornoPrefsImpl()

    /** A receipt's partner lines: the deferred print's, else the document's, else the client's. */
    data class ReceiptPartnerFields(
        val name: String?,
        val bulstat: String?,
        val city: String?,
        val address: String?,
        val taxNo: String?,
        val mol: String?,
    )

    /** A credit note issued on the Manager, and the invoice it corrects as its print shows it. */
    data class CreditNoteIssue(val cnNo: String, val relatedForPrint: String?, val relatedDateForPrint: LocalDate?)

    suspend fun loadStornoOperationsForPrint(stornoDocumentNumber: Int, objectId: Int?): List<OperationDTO> =
        api.getOperations(operationType = 34, documentNumber = stornoDocumentNumber, objectId = objectId).body().orEmpty()

    fun stornoOrderRowsFromOperations(operations: List<OperationDTO>): List<OrderRow> =
        operations.filter { (it.itemId ?: 0) > 0 }.map { operationDtoToOrderRow(it) }

    fun resolveReceiptPartnerForPrint(intent: DeferredSettlementReceiptPrint?, head: OperationDTO?, partnerId: Int): ReceiptPartnerFields {
        val partner = _newOrderState.value.partners.firstOrNull { it.id == partnerId }
        return ReceiptPartnerFields(
            name = intent?.partnerName ?: partnerCompanyForReceiptFromOperation(head) ?: partner?.company,
            bulstat = intent?.partnerBulstat ?: head?.partnerBulstat ?: partner?.bulstat,
            city = intent?.partnerCity ?: partnerCityForReceiptFromOperation(head) ?: partner?.city,
            address = intent?.partnerAddress ?: partnerAddressForReceiptFromOperation(head) ?: partner?.address,
            taxNo = intent?.partnerTaxNo ?: partnerTaxNoForReceiptFromOperation(head) ?: partner?.taxNo,
            mol = intent?.partnerMol ?: partnerMolForReceiptFromOperation(head) ?: partner?.mol,
        )
    }

    /** The object as a receipt names it: its printing name when it has one. */
    fun locationDisplayForReceipt(location: LocationDTO?): String? =
        location?.let { it.name2?.trim()?.ifEmpty { null } ?: it.name }

    /** The sale a storno reverses, from the Manager's link of its lines (src_doc_id); null when none. */
    suspend fun resolveStornoSourceSalePickForDocument(stornoDocumentNumber: Int, objectId: Int, displayPartnerId: Int): StornoCreditSalePickUi? =
        resolveStornoSourceSalePickImpl(stornoDocumentNumber, objectId, displayPartnerId)

    /**
     * The storno fiscal receipt on the fiscal device: the storno's rows against the source receipt
     * of [stornoFiscalBonForm]; with [linkedCreditNoteDocumentNumber] it names the credit note.
     */
    suspend fun performFiscalStornoPrint(
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        vatIncluded: Boolean,
        maxDiscountPercent: Double,
        paymentMethod: Int,
        paymentTypeId: Int,
        sourceSaleOperationType: Int,
        sourceSaleDocumentNumber: Int,
        partnerName: String?,
        stornoFiscalBonForm: StornoFiscalBonFormData?,
        operatorSetOnFiscal: Boolean = false,
        linkedCreditNoteDocumentNumber: String? = null,
        invoiceWhilePrinting: Boolean = false,
        skipSuccessFeedback: Boolean = false,
        documentNumber: Int? = null,
        documentDate: String? = null,
    ): Result<FiscalPrintResult> = performFiscalStornoPrintImpl(
        rows, documentDiscountPercent, vatIncluded, maxDiscountPercent, paymentMethod, paymentTypeId,
        stornoFiscalBonForm, linkedCreditNoteDocumentNumber, skipSuccessFeedback, documentNumber, documentDate,
    )

    /** The source receipt's data for the storno fiscal-bon dialog: the Manager's (else the local) receipt and the device's numbers. */
    fun loadStornoFiscalBonForm(
        sourceOperationType: Int,
        sourceDocumentNumber: Int,
        onLoaded: (StornoFiscalBonFormData) -> Unit,
        onWarning: (String) -> Unit,
        onError: (String) -> Unit,
    ) = loadStornoFiscalBonFormImpl(sourceOperationType, sourceDocumentNumber, onLoaded, onWarning, onError)

    /** The device's numbers read again into the form. */
    fun refreshStornoFiscalBonFromDevice(form: StornoFiscalBonFormData, onLoaded: (StornoFiscalBonFormData) -> Unit, onError: (String) -> Unit) =
        refreshStornoFiscalBonFromDeviceImpl(form, onLoaded, onError)

    suspend fun loadOrderRowsForCreditNotePrint(partnerId: Int, objectId: Int, creditNoteDocumentNumber: Int): List<OrderRow> =
        stornoOrderRowsFromOperations(
            api.getOperations(operationType = 34, documentNumber = creditNoteDocumentNumber, partnerId = partnerId, objectId = objectId).body().orEmpty(),
        )

    /** Issues the credit note of the storno on the Manager; null when it refuses. */
    suspend fun performCreditNoteInvoiceIssue(
        partnerId: Int,
        objectId: Int,
        userId: Int,
        cnDocNo: Int,
        paymentTypeId: Int,
        relatedInv: String,
        sourceSaleDoc: Int,
    ): CreditNoteIssue? = performCreditNoteInvoiceIssueImpl(partnerId, objectId, userId, cnDocNo, paymentTypeId, relatedInv, sourceSaleDoc)

    /** The credit note (original and copy) as non-fiscal text on the fiscal device. */
    suspend fun printCreditNoteOnFiscalDevice(
        rows: List<OrderRow>,
        snap: DeferredSettlementReceiptPrint?,
        cnDocumentNo: String,
        relatedInvoiceForCreditNote: String?,
        relatedInvoiceDateForCreditNote: LocalDate?,
        orderPaymentTypeName: String,
        partnerTaxNumber: String,
        partnerMol: String,
    ): Result<String> = printCreditNoteOnFiscalDeviceImpl(
        rows, snap, cnDocumentNo, relatedInvoiceForCreditNote, relatedInvoiceDateForCreditNote, orderPaymentTypeName,
        partnerTaxNumber, partnerMol,
    )

    fun clearPendingCreditNotePrefs() = clearPendingStornoPrefsImpl()

    fun clearIssuedCreditNoteInvoicePrefs() {
        _newOrderState.update { it.copy(stornoSourceSaleInvoiceNumber = null, stornoCreditIsCreditNote = false) }
    }
    // endregion storno

    // region settlements: settlements and the POS fiscal receipt
    /** The fiscal printer of the settings; each job binds the stored config again first. */
    internal val fiscalDeviceService = com.lanlavo.fiscal.FiscalDeviceService()

    /** When the Manager was last probed, and whether it answered. */
    private var managerReachableCache: Pair<Long, Boolean>? = null

    /** The Manager's reachability, probed again only once the last answer is MANAGER_REACHABILITY_TTL_MS old. */
    suspend fun isManagerReachableCached(ctx: Context): Boolean {
        val now = System.currentTimeMillis()
        managerReachableCache?.takeIf { now - it.first < MANAGER_REACHABILITY_TTL_MS }?.let { return it.second }
        return isManagerReachableQuick(ctx).also { managerReachableCache = now to it }
    }

    /** The fiscal printer's serial number (the ECR id of a UNP) and fiscal memory number, else why not. */
    data class FiscalDeviceIdQuery(val ecrId: String?, val fiscalMemoryNumber: String?, val error: String?)

    suspend fun queryFiscalDeviceIdentifiers(): FiscalDeviceIdQuery = queryFiscalDeviceIdentifiersImpl()

    /** The fiscal receipt of a POS sale once it is paid ([paymentName] is the payment type's name). */
    suspend fun printPosFiscalReceiptAfterSettlement(
        operationType: Int,
        documentNumber: Int,
        paymentMethod: Int,
        paymentTypeId: Int,
        printedAmount: Double,
        paymentName: String,
        userId: Int,
        objectId: Int,
    ): Result<com.lanlavo.fiscal.FiscalPrintResult> = printPosFiscalReceiptAfterSettlementImpl(
        operationType, documentNumber, paymentMethod, paymentTypeId, printedAmount, userId, objectId,
    )
    // endregion settlements

    // region invoicing: invoicing and sale reprints
    /**
     * Set by the screen that opens invoicing for one document (a sale just saved, a report's
     * document): its partner and document come preselected; InvoicingScreen takes it once.
     */
    var invoicingPrefill: InvoicingPrefill? = null

    /** The partner's documents of [kind] ("sales" or "deliveries") that have no invoice yet. */
    suspend fun loadUninvoicedDocuments(
        ctx: Context,
        partnerId: Int,
        objectId: Int,
        userId: Int,
        kind: String,
    ): List<com.lanlavo.fastpos.data.model.UninvoicedSaleDTO> = loadUninvoicedDocumentsImpl(ctx, partnerId, objectId, userId, kind)

    /**
     * One invoice for the selected [sales], then its print; [chosenChannel] null prints where the
     * settings of invoicing send it. [onSuccess] gets the invoice number.
     */
    fun issueInvoice(
        ctx: Context,
        partner: com.lanlavo.fastpos.data.model.PartnerDTO,
        objectId: Int,
        userId: Int,
        sales: List<com.lanlavo.fastpos.data.model.UninvoicedSaleDTO>,
        paymentType: Int?,
        chosenChannel: com.lanlavo.fastpos.util.PrintChannel?,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
    ) = issueInvoiceImpl(ctx, partner, objectId, userId, sales, paymentType, chosenChannel, onSuccess, onError)

    /** Registers a supplier's invoice for [deliveries]; [onSuccess] gets its number. */
    fun receiveDeliveryInvoice(
        ctx: Context,
        partnerId: Int,
        objectId: Int,
        userId: Int,
        invoiceNumber: String,
        deliveries: List<com.lanlavo.fastpos.data.model.UninvoicedSaleDTO>,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
    ) = receiveDeliveryInvoiceImpl(ctx, partnerId, objectId, userId, invoiceNumber, deliveries, onSuccess, onError)
    // endregion invoicing

    // region reports: sales reports, reprints and recapitulation
    /**
     * SalesReportsScreen's sales of the period, by document ([OrdersUiState.groupedOrders]). Each
     * call is a new generation of the sales kind: the result of one that another overtook is dropped.
     */
    fun loadOrders(context: Context, filter: OrdersUserRealTimeFilter) {
        val app = context.applicationContext
        val generation = ordersLoadGenerationByKind.merge(ReportsLoadKind.SALES, 1, Int::plus)!!
        viewModelScope.launch(Dispatchers.IO) { loadSalesReportImpl(app, filter, generation) }
    }

    /** A Manager operation line as a receipt row; its price is net of the line discount already. */
    fun operationDtoToOrderRow(op: OperationDTO): OrderRow = OrderRow(
        item = ItemDTO(
            id = op.itemId ?: 0, code = op.itemCode, barcode = null, name = op.itemName.orEmpty(),
            name2 = op.itemName2, measure = op.measure1, priceOut1 = null, priceOut2 = null, priceOut3 = null,
            priceOut4 = null, priceOut5 = null, priceOut6 = null, priceOut7 = null, priceOut8 = null,
            priceOut9 = null, priceOut10 = null, priceIn = op.priceIn, groupId = null,
            vatRatePercent = op.vatRate, vatGroup = op.vatGroup,
        ),
        quantity = op.quantity ?: 0.0,
        priceOut = op.priceOut ?: 0.0,
        priceIn = op.priceIn,
        lineDiscountPercent = op.discount ?: 0.0,
        vatRatePercent = (op.vatRate ?: 0.0).coerceIn(0.0, 100.0),
        lot = op.lot?.trim()?.ifEmpty { null } ?: "NA",
        lotId = op.lotId ?: 1,
        lotEndDate = op.endDate,
        lotProductionDate = op.lotProductionDate,
        lotSerialNo = op.serialNumber,
        storageLocation = op.storageLocation,
    )

    // The partner as a receipt prints it: the second (printing) name or address wins, as for the
    // company, the user and the object.
    fun partnerCompanyForReceiptFromOperation(op: OperationDTO?): String? = receiptField(op?.partnerCompany2, op?.partnerName)

    fun partnerCityForReceiptFromOperation(op: OperationDTO?): String? = receiptField(op?.partnerCity2, op?.partnerCity)

    fun partnerAddressForReceiptFromOperation(op: OperationDTO?): String? = receiptField(op?.partnerAddress2, op?.partnerAddress)

    fun partnerTaxNoForReceiptFromOperation(op: OperationDTO?): String? = receiptField(op?.partnerTaxNo)

    fun partnerMolForReceiptFromOperation(op: OperationDTO?): String? = receiptField(op?.partnerMol2, op?.partnerMol)

    private fun receiptField(vararg values: String?): String? = values.firstNotNullOfOrNull { it?.trim()?.ifEmpty { null } }

    /** A date of the Manager's (yyyy-MM-dd..., dd.MM.yyyy); null when not one. */
    fun parseCreditNoteApiDate(raw: String?): LocalDate? =
        normalizeLotMetaDateForStorage(raw)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    // endregion reports

    // region offline: offline mode and sync
    internal val _offlinePendingCounts = MutableStateFlow(OfflinePendingCounts.ZERO)

    /** The documents waiting in the offline outbox, by kind (the badge of "Изпращане на операции"). */
    val offlinePendingCounts: StateFlow<OfflinePendingCounts> = _offlinePendingCounts.asStateFlow()

    internal val _offlineSyncErrorCount = MutableStateFlow(0)

    /** Outbox entries the Manager refused; the sync-error list shows them. */
    val offlineSyncErrorCount: StateFlow<Int> = _offlineSyncErrorCount.asStateFlow()

    internal val _offlineSyncProgress = MutableStateFlow<OfflineSyncProgress?>(null)

    /** The running upload, full sync or cache refresh; null while none runs. */
    val offlineSyncProgress: StateFlow<OfflineSyncProgress?> = _offlineSyncProgress.asStateFlow()

    /** One offline job at a time: the upload, the full sync, the cache refresh or the way back online. */
    private var offlineSyncJob: Job? = null

    val isOfflineSyncRunning: Boolean get() = offlineSyncJob?.isActive == true

    suspend fun refreshOfflinePendingCounts(context: Context) {
        RefreshOfflinePendingCounts(context.applicationContext, this).run()
    }

    fun buildOfflineUploadResultMessage(result: OfflineRepository.UploadResult): String = when {
        result.networkInterrupted ->
            "Изпращането е прекъснато (мрежа). Изпратени: ${result.uploaded}; останалите документи са в опашката."
        result.errors.isNotEmpty() ->
            "Изпратени: ${result.uploaded}. С грешка: ${result.errors.size} — вижте „Грешки при синхронизация“."
        result.uploaded == 0 -> "Няма неизпратени операции."
        else -> "Изпратени операции: ${result.uploaded}."
    }

    /** The shown reports were built from the outbox: after an upload they are read again. */
    fun clearOfflineReportsUiState() {
        reportsDocumentsCache.clear()
        _ordersState.update { it.copy(reportDocuments = emptyList(), groupedOrders = emptyMap(), saleMetaByDocument = emptyMap()) }
    }

    /** "Изпращане на операции": uploads the outbox; [onDone] runs on the main thread. */
    fun runOfflineUploadOnly(context: Context, userId: Int, onDone: (Result<OfflineSyncOutcome>) -> Unit) {
        launchOfflineSyncJob(RunOfflineUploadOnlyCoroutine(context.applicationContext, userId, this, onDone))
    }

    /** "Пълна синхронизация": the upload, then the sync pack into the local caches and counters. */
    fun runOfflineFullSync(context: Context, objectId: Int, userId: Int, onDone: (Result<OfflineSyncOutcome>) -> Unit) {
        val app = context.applicationContext
        launchOfflineSyncJob { runOfflineFullSyncImpl(app, objectId, userId, onDone) }
    }

    /** Items, groups, partners and price rules into the offline cache. */
    fun refreshOfflineMasterCache(context: Context, onDone: (Result<String>) -> Unit) {
        val app = context.applicationContext
        launchOfflineSyncJob { refreshOfflineMasterCacheImpl(app, onDone) }
    }

    /** Explicit offline mode: documents go to the outbox, nothing asks the Manager. */
    fun switchToOfflineMode(context: Context) {
        OfflineConnectionMode.set(context, OfflineConnectionMode.MODE_OFFLINE)
    }

    /**
     * Back online: only when the Manager answers; then the outbox is uploaded and the open document
     * is loaded again from the Manager.
     */
    fun switchOfflineToOnline(context: Context, userId: Int, onDone: (Result<String>) -> Unit) {
        val app = context.applicationContext
        launchOfflineSyncJob { switchOfflineToOnlineImpl(app, userId, onDone) }
    }

    suspend fun loadOfflineSyncErrors(context: Context): List<OfflineSyncErrorItem> =
        withContext(Dispatchers.IO) { OfflineRepository.get(context).loadOutboxErrorItems() }

    /** Puts a refused entry back in the queue for the next upload. */
    suspend fun retryOfflineSyncError(context: Context, id: Long) {
        withContext(Dispatchers.IO) { OfflineRepository.get(context).retryOutboxError(id) }
        refreshOfflinePendingCounts(context)
    }

    suspend fun discardOfflineSyncError(context: Context, id: Long) {
        withContext(Dispatchers.IO) { OfflineRepository.get(context).discardOutboxError(id) }
        refreshOfflinePendingCounts(context)
    }

    /** Takes the Manager's document counters and puts every refused entry back in the queue. */
    suspend fun repairOfflineNumbering(context: Context, userId: Int): String {
        val (retried, synced) = withContext(Dispatchers.IO) {
            OfflineRepository.get(context).repairAllNumberingErrors(userId)
        }
        refreshOfflinePendingCounts(context)
        return if (synced) {
            "Номерацията е взета от Мениджъра. Върнати в опашката: $retried."
        } else {
            "Номерацията не може да се вземе от Мениджъра. Проверете връзката."
        }
    }

    /** Lets the invoices wait no more for a missing number: their entries go back in the queue. */
    suspend fun allowOfflineNumberGaps(context: Context): String {
        val retried = withContext(Dispatchers.IO) { OfflineRepository.get(context).allowSyncWithNumberGaps() }
        refreshOfflinePendingCounts(context)
        return "Пропуските в номерацията са разрешени. Върнати в опашката: $retried."
    }

    private fun launchOfflineSyncJob(block: suspend CoroutineScope.() -> Unit) {
        synchronized(this) {
            if (offlineSyncJob?.isActive == true) return
            offlineSyncJob = viewModelScope.launch(Dispatchers.IO, block = block)
        }
    }
    // endregion offline

    companion object {
        // region companion start
        // endregion companion start

        // region companion data
        /**
         * A settlement of a sale (2, 16) or a debit note (26) brings money in; one of a delivery,
         * storno or credit note pays money out.
         */
        fun isSettlementIncomeOperation(operationType: Int): Boolean =
            operationType == 2 || operationType == 16 || operationType == 26
        // endregion companion data

        // region companion util
        /** Глобален превключвател „Тип печат“ (печат на документи на термопринтер). */
        const val PREF_PRINT_ORDER_ENABLED = "print_order_enabled"

        /** Избраният термопринтер от списъка [DevicePreferences.PREF_THERMAL_PRINTERS]. */
        const val PREF_DEFAULT_PRINTER_ID = "default_printer_id"

        /** Термопринтерът, на който се печатат документите, с настройките му за ESC/POS. */
        data class ResolvedThermalPrinter(
            val type: String,
            val address: String,
            val protocol: String,
            val codePage: String,
            val paperMm: Int,
        )

        /**
         * The default printer of the saved list, else its first entry; null while none has an
         * address.
         */
        fun resolveThermalPrinter(prefs: SharedPreferences): ResolvedThermalPrinter? {
            val printers = DevicePreferences.loadThermalPrinters(prefs)
                .filter { it.address.isNotBlank() }
            val defaultId = prefs.getString(PREF_DEFAULT_PRINTER_ID, null)
            val p = printers.firstOrNull { it.id == defaultId } ?: printers.firstOrNull() ?: return null
            return ResolvedThermalPrinter(
                type = p.type,
                address = p.address.trim(),
                protocol = p.resolvedProtocol(),
                codePage = p.resolvedCodePage(),
                paperMm = p.normalizedPaperMm(),
            )
        }

        fun isDocumentPrintConfigured(context: Context): Boolean =
            resolveThermalPrinter(AppUserPreferences.prefs(context)) != null

        /** Печатът е включен и има принтер. */
        fun isDocumentPrintActive(prefs: SharedPreferences): Boolean =
            prefs.getBoolean(PREF_PRINT_ORDER_ENABLED, false) && resolveThermalPrinter(prefs) != null

        /** Per-operation toggle; until it is set, the global print switch decides. */
        fun printOnSaveEnabled(prefs: SharedPreferences, key: String): Boolean =
            prefs.getBoolean(key, prefs.getBoolean(PREF_PRINT_ORDER_ENABLED, false))

        /**
         * Document and line discount added up, kept within 0 and the user's maximum (itself within
         * 0..100), as the submitted row's discount is capped.
         */
        fun effectiveDiscountPercent(
            documentDiscountPercent: Double,
            lineDiscountPercent: Double,
            maxDiscountPercent: Double,
        ): Double {
            val max = maxDiscountPercent.coerceIn(0.0, 100.0)
            return (documentDiscountPercent + lineDiscountPercent).coerceIn(0.0, max)
        }

        /**
         * Line amount after discount (quantity x price). Without [applyDocumentDiscount] only the
         * line's own discount counts.
         */
        fun lineNetTotal(
            row: OrderRow,
            documentDiscountPercent: Double,
            maxDiscountPercent: Double,
            applyDocumentDiscount: Boolean = true,
        ): Double {
            val doc = if (applyDocumentDiscount) documentDiscountPercent else 0.0
            val pct = effectiveDiscountPercent(doc, row.lineDiscountPercent, maxDiscountPercent)
            return row.quantity * row.priceOut * (1.0 - pct / 100.0)
        }

        /** VAT on top of [lineNetTotal] at the row's rate. */
        fun lineVatFromNet(
            row: OrderRow,
            documentDiscountPercent: Double,
            maxDiscountPercent: Double,
            applyDocumentDiscount: Boolean = true,
        ): Double =
            lineNetTotal(row, documentDiscountPercent, maxDiscountPercent, applyDocumentDiscount) *
                row.vatRatePercent.coerceIn(0.0, 100.0) / 100.0

        fun orderNetTotal(
            rows: List<OrderRow>,
            documentDiscountPercent: Double,
            maxDiscountPercent: Double,
            applyDocumentDiscount: Boolean = true,
        ): Double = rows.sumOf { lineNetTotal(it, documentDiscountPercent, maxDiscountPercent, applyDocumentDiscount) }

        fun orderVatTotal(
            rows: List<OrderRow>,
            documentDiscountPercent: Double,
            maxDiscountPercent: Double,
            applyDocumentDiscount: Boolean = true,
        ): Double = rows.sumOf { lineVatFromNet(it, documentDiscountPercent, maxDiscountPercent, applyDocumentDiscount) }
        // endregion companion util

        // region companion login-home
        // endregion companion login-home

        // region companion sale-pos
        /** Administrators and owners (level 2 and up) set any price and discount. */
        fun hasFreePriceRights(userLevel: Int): Boolean = userLevel >= 2

        fun clampDocumentDiscountPercent(value: Double, maxAllowed: Double): Double =
            value.coerceIn(0.0, maxAllowed.coerceIn(0.0, 100.0))
        // endregion companion sale-pos

        // region companion documents
        // endregion companion documents

        // region companion storno
        // endregion companion storno

        // region companion settlements
        // endregion companion settlements

        // region companion invoicing
        // endregion companion invoicing

        // region companion reports
        // endregion companion reports

        // region companion offline
        // endregion companion offline
    }
}

/**
 * Коригира често срещан формат за метаданни партида / срок годност, напр. „17.04.2026“ → „2026-04-17“.
 */
internal fun normalizeLotMetaDateForStorage(raw: String?): String? {
    // Non-breaking spaces become plain spaces and slashes become dots, so "17/04/2026" is handled
    // like "17.04.2026".
    val trimmed = raw?.trim()?.replace("\u00A0", " ")?.replace("/", ".")?.trim()
        ?.takeIf { it.isNotEmpty() } ?: return null
    // Only the first 10 characters are examined, so any trailing time or text is dropped from the
    // result.
    val ymd = trimmed.take(10)
    val iso = when {
        // An ISO-shaped prefix is returned as is; month and day ranges are not checked here.
        ymd.length >= 10 && ymd[4] == '-' && ymd[7] == '-' -> ymd
        // dd.MM.yyyy is only reordered, with no range check, so "31.02.2026" yields "2026-02-31".
        ymd.length >= 10 && ymd[2] == '.' && ymd[5] == '.' -> {
            val day = ymd.substring(0, 2)
            val month = ymd.substring(3, 5)
            val year = ymd.substring(6, 10)
            "$year-$month-$day"
        }
        else -> null
    }
    if (iso != null) return iso
    // As a fallback, exactly eight digits are read as ddMMyyyy, e.g. "17 04 2026" → "2026-04-17".
    // "1.4.2026" has six digits and gives null.
    val digits = trimmed.filter { it.isDigit() }
    if (digits.length == 8) {
        val day = digits.substring(0, 2).toIntOrNull() ?: return null
        val month = digits.substring(2, 4).toIntOrNull() ?: return null
        val year = digits.substring(4, 8).toIntOrNull() ?: return null
        // LocalDate rejects impossible dates such as 31022026, which then give null instead of an
        // exception.
        return runCatching { LocalDate.of(year, month, day).toString() }.getOrNull()
    }
    return null
}

/** Връща датата от първите 10 знака във вид „yyyy-MM-dd“ или null, ако форматът не е разпознат. */
internal fun lotEndDateForPriceRulePreview(raw: String?): String? {
    // Unlike the storage normaliser, there is no slash, non-breaking-space or digits-only
    // fallback, and inputs shorter than 10 characters give null.
    val t = raw?.trim()?.takeIf { it.length >= 10 } ?: return null
    val ymd = t.take(10)
    return when {
        ymd[4] == '-' && ymd[7] == '-' -> ymd
        ymd[2] == '.' && ymd[5] == '.' -> {
            val day = ymd.substring(0, 2)
            val month = ymd.substring(3, 5)
            val year = ymd.substring(6, 10)
            "$year-$month-$day"
        }
        else -> null
    }
}
