package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastpos.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastpos.data.model.GoodsGroupDTO
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.LocationDTO
import com.lanlavo.fastpos.data.model.NomenclatureGroupDTO
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.PartnersGroupDTO
import com.lanlavo.fastpos.data.model.UserDTO
import com.lanlavo.fastpos.ui.screens.findStoreLotStrictTemplateMatch
import com.lanlavo.fastpos.ui.screens.resolveTemplateScanQuantity
import com.lanlavo.fastpos.ui.screens.RevisionParsedTemplateBarcode
import com.lanlavo.fastpos.util.OfflineConnectionMode
import com.lanlavo.fastpos.util.StoreQuantityRules
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.Response

/** The master data a document screen works with. */
private class DocumentMasterData(
    val items: List<ItemDTO>,
    val itemGroups: List<GoodsGroupDTO>,
    val partners: List<PartnerDTO>,
    val partnerGroups: List<PartnersGroupDTO>,
    val locations: List<LocationDTO>,
    val users: List<UserDTO>,
    val locationGroups: List<NomenclatureGroupDTO>,
    val userGroups: List<NomenclatureGroupDTO>,
    val canCreatePartner: Boolean,
)

/** The form of a new document: master data, object, user and rights stay; the document's own fields clear. */
internal fun NewOrderUiState.clearedDocument(): NewOrderUiState = NewOrderUiState(
    isLoading = isLoading,
    isCatalogLoading = isCatalogLoading,
    items = items,
    itemGroups = itemGroups,
    partners = partners,
    partnerGroups = partnerGroups,
    locations = locations,
    users = users,
    locationGroups = locationGroups,
    userGroups = userGroups,
    storeItems = storeItems,
    storeLotsByItem = storeLotsByItem,
    selectedOperationType = selectedOperationType,
    selectedLocation = selectedLocation,
    currentUserId = currentUserId,
    currentUserLevel = currentUserLevel,
    canCreatePartner = canCreatePartner,
    allowPriceRules = allowPriceRules,
    allowEditSalePrice = allowEditSalePrice,
    showAvailableQuantities = showAvailableQuantities,
    showCostPrices = showCostPrices,
    maxDiscountPercent = maxDiscountPercent,
    vatIncluded = vatIncluded,
    workMode = workMode,
    allowNegativeStore = allowNegativeStore,
    orderDraftStyle = orderDraftStyle,
)

/** The highest discount the user may give: any with free price rights, else the configured maximum. */
internal fun NewOrderUiState.maxAllowedDiscount(): Double =
    if (OrdersViewModel.hasFreePriceRights(currentUserLevel)) 100.0 else maxDiscountPercent.coerceIn(0.0, 100.0)

/** The item's sale price in the price group of the selected object. */
internal fun NewOrderUiState.catalogSalePrice(item: ItemDTO): Double =
    item.catalogSalePriceForObjectPriceGroup(selectedLocation?.priceGroup ?: 0)

/** A new row of the item; the purchase price is the lot's when one is given. */
internal fun NewOrderUiState.newRow(
    item: ItemDTO,
    quantity: Double,
    priceOut: Double,
    lineDiscountPercent: Double = 0.0,
    lot: String = "NA",
    lotId: Int = 1,
    lotEndDate: String? = null,
    lotProductionDate: String? = null,
    lotSerialNo: String? = null,
    storageLocation: String? = null,
    lotPriceIn: Double? = null,
): OrderRow = OrderRow(
    item = item,
    quantity = quantity,
    priceOut = priceOut,
    priceIn = lotPriceIn ?: item.priceIn,
    basePriceOut = priceOut,
    lineDiscountPercent = lineDiscountPercent.coerceIn(0.0, maxAllowedDiscount()),
    vatRatePercent = (item.vatRatePercent ?: 0.0).coerceIn(0.0, 100.0),
    lot = lot.trim().ifBlank { "NA" },
    lotId = lotId,
    lotEndDate = lotEndDate,
    lotProductionDate = lotProductionDate,
    lotSerialNo = lotSerialNo,
    storageLocation = storageLocation,
    userOverriddenPrice = abs(priceOut - catalogSalePrice(item)) > 1e-6,
)

/**
 * The user's rights as the licence check cached them in app_settings: the form reads them on each
 * entry, so they hold after a restart too.
 */
internal fun OrdersViewModel.applyOperationRightsFromPrefs(context: Context) {
    val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    _newOrderState.update { s ->
        s.copy(
            vatIncluded = prefs.getBoolean("vat_included", s.vatIncluded),
            workMode = prefs.getInt("work_mode", s.workMode),
            maxDiscountPercent = prefs.getFloat("max_discount_percent", s.maxDiscountPercent.toFloat()).toDouble(),
            allowPriceRules = prefs.getBoolean("allow_price_rules", s.allowPriceRules),
            allowEditSalePrice = prefs.getBoolean("allow_edit_sale_price", s.allowEditSalePrice),
            showAvailableQuantities = prefs.getBoolean("show_available_quantities", s.showAvailableQuantities),
            showCostPrices = prefs.getBoolean("show_cost_prices", s.showCostPrices),
            allowNegativeStore = prefs.getBoolean("allow_negative_store", s.allowNegativeStore),
        )
    }
}

private fun <T> Response<T>.bodyOrThrow(what: String): T =
    body()?.takeIf { isSuccessful } ?: error("Грешка ${code()} при зареждане на $what.")

private suspend fun OrdersViewModel.onlineMasterData(): DocumentMasterData = coroutineScope {
    val (locations, partners, groupsAndCreate) = loadSaleDeliveryFetch()
    val items = Ref.ObjectRef<List<ItemDTO>>()
    val itemGroups = Ref.ObjectRef<List<GoodsGroupDTO>>()
    val users = Ref.ObjectRef<List<UserDTO>>()
    val locationGroups = Ref.ObjectRef<List<NomenclatureGroupDTO>>()
    val userGroups = Ref.ObjectRef<List<NomenclatureGroupDTO>>()
    loadSaleDeliveryCatalogAndStore(this@onlineMasterData, this, items, itemGroups, users, locationGroups, userGroups)
    DocumentMasterData(
        items = items.element,
        itemGroups = itemGroups.element,
        partners = partners.bodyOrThrow("клиентите").filter { !it.deleted },
        partnerGroups = groupsAndCreate.first.bodyOrThrow("групите клиенти"),
        locations = locations.bodyOrThrow("обектите").filter { !it.deleted },
        users = users.element,
        locationGroups = locationGroups.element,
        userGroups = userGroups.element,
        canCreatePartner = groupsAndCreate.second,
    )
}

private fun offlineMasterData(context: Context): DocumentMasterData = DocumentMasterData(
    items = OfflineMasterDataCache.readItems(context).filter { !it.deleted },
    itemGroups = OfflineMasterDataCache.readItemGroups(context),
    partners = OfflineMasterDataCache.readPartners(context).filter { !it.deleted },
    partnerGroups = OfflineMasterDataCache.readPartnerGroups(context),
    locations = OfflineMasterDataCache.readLocations(context).filter { !it.deleted },
    users = OfflineMasterDataCache.readUsers(context).filter { !it.deleted },
    locationGroups = emptyList(),
    userGroups = emptyList(),
    // Offline a new client waits in the outbox (OfflineRepository.enqueueLocalPartner).
    canCreatePartner = true,
)

/**
 * Loads the master data of a document: from the Manager, or from the offline cache in explicit
 * offline mode and when the Manager can't be reached. Keeps the chosen object when it is in the
 * list, else takes [fallbackTradeObjectId], else the first object.
 */
internal fun OrdersViewModel.loadDocumentMasterDataImpl(context: Context, fallbackTradeObjectId: Int) {
    val app = context.applicationContext
    applyOperationRightsFromPrefs(app)
    masterDataJob?.cancel()
    _newOrderState.update { it.copy(isLoading = true, error = null) }
    masterDataJob = viewModelScope.launch {
        val data = if (OfflineConnectionMode.isExplicitOffline(app)) {
            offlineMasterData(app)
        } else {
            try {
                onlineMasterData()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                offlineMasterData(app).takeIf { it.items.isNotEmpty() } ?: run {
                    _newOrderState.update { it.copy(isLoading = false, error = e.message ?: "Грешка при зареждане.") }
                    return@launch
                }
            }
        }
        _newOrderState.update { s ->
            val location = s.selectedLocation?.let { sel -> data.locations.firstOrNull { it.id == sel.id } ?: sel }
                ?: data.locations.firstOrNull { it.id == fallbackTradeObjectId }
                ?: data.locations.firstOrNull()
            s.copy(
                isLoading = false,
                items = data.items,
                itemGroups = data.itemGroups,
                partners = data.partners,
                partnerGroups = data.partnerGroups,
                locations = data.locations,
                users = data.users,
                locationGroups = data.locationGroups,
                userGroups = data.userGroups,
                canCreatePartner = data.canCreatePartner,
                selectedLocation = location,
                selectedPartner = s.selectedPartner?.let { p -> data.partners.firstOrNull { it.id == p.id } ?: p },
                currentUserLevel = data.users.firstOrNull { it.id == s.currentUserId }?.userLevel ?: s.currentUserLevel,
            )
        }
        prewarmBarcodeCatalogIndex(data.items)
    }
}

/** The stock of the selected object (the Manager's, else the offline cache's) and, when missing, the catalogue. */
internal fun OrdersViewModel.ensureSaleDeliveryCatalogLoadedImpl(context: Context, forceRefresh: Boolean) {
    val app = context.applicationContext
    val s = _newOrderState.value
    val objectId = s.selectedLocation?.id?.takeIf { it > 0 } ?: return
    if (!forceRefresh && s.storeItems.isNotEmpty() && s.items.isNotEmpty()) return
    catalogJob?.cancel()
    _newOrderState.update { it.copy(isCatalogLoading = true) }
    catalogJob = viewModelScope.launch {
        val offline = OfflineConnectionMode.isExplicitOffline(app)
        val store = if (offline) {
            null
        } else {
            runCatching { StoreQuantityRules.aggregateStoreRows(fetchStore(objectId).bodyOrThrow("наличностите")) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
        } ?: (OfflineMasterDataCache.readStoreMap(app) to OfflineMasterDataCache.readStoreLotsByItem(app))
        val items = if (_newOrderState.value.items.isEmpty() && !offline) {
            runCatching { fetchItems().body()?.filter { !it.deleted } }.getOrNull()
        } else {
            null
        }
        _newOrderState.update {
            it.copy(
                isCatalogLoading = false,
                storeItems = store.first,
                storeLotsByItem = store.second,
                items = items ?: it.items,
            )
        }
    }
}

/** Adds quantity to the item's plain row at the same price, else a new row. */
internal fun OrdersViewModel.addRowImpl(item: ItemDTO, quantity: Double, priceOut: Double) {
    if (quantity <= 0.0) return
    _newOrderState.update { s ->
        val idx = s.selectedRows.indexOfFirst {
            it.item.id == item.id && StoreQuantityRules.isNaLotName(it.lot) && it.lineDiscountPercent == 0.0 &&
                abs(it.priceOut - priceOut) < 1e-9
        }
        if (idx >= 0) {
            val row = s.selectedRows[idx]
            s.copy(selectedRows = s.selectedRows.toMutableList().also { it[idx] = row.copy(quantity = row.quantity + quantity) })
        } else {
            s.copy(selectedRows = s.selectedRows + s.newRow(item, quantity, priceOut))
        }
    }
}

internal fun OrdersViewModel.addPickedRowImpl(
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
) {
    if (quantity <= 0.0) return
    _newOrderState.update { s ->
        val storeLot = s.storeLotsByItem[item.id].orEmpty()
            .firstOrNull { (it.lotId ?: 1) == lotId && StoreQuantityRules.normalizeStoreLotName(it.lot).equals(lot.trim().ifBlank { "NA" }, true) }
        val row = s.newRow(
            item, quantity, priceOut, lineDiscountPercent, lot, lotId, lotEndDate, lotProductionDate,
            lotSerialNo, storageLocation, storeLot?.price,
        )
        val old = replaceIndex?.let { s.selectedRows.getOrNull(it) }
        if (old != null) {
            s.copy(selectedRows = s.selectedRows.toMutableList().also { it[replaceIndex] = row.copy(lineNote = old.lineNote) })
        } else {
            s.copy(selectedRows = s.selectedRows + row)
        }
    }
}

internal fun OrdersViewModel.tryAutoAddRowFromTemplateScanImpl(
    item: ItemDTO,
    template: String,
    quantity: Double?,
    lot: String?,
    expiryIso: String?,
    autoQtyOne: Boolean,
): Boolean {
    val s = _newOrderState.value
    val qty = resolveTemplateScanQuantity(template, RevisionParsedTemplateBarcode(quantity, lot, expiryIso), autoQtyOne)
    if (qty <= 0.0) return false
    val parsedLot = lot?.trim()?.takeIf { it.isNotEmpty() }
    val storeLot = findStoreLotStrictTemplateMatch(s.storeLotsByItem[item.id].orEmpty(), parsedLot, expiryIso)
    // A lot the object does not stock is chosen in the picker.
    if (parsedLot != null && storeLot == null) return false
    if (storeLot == null) {
        addRowImpl(item, qty, s.catalogSalePrice(item))
    } else {
        _newOrderState.update {
            it.copy(
                selectedRows = it.selectedRows + it.newRow(
                    item, qty, it.catalogSalePrice(item),
                    lot = storeLot.lot ?: "NA",
                    lotId = storeLot.lotId ?: 1,
                    lotEndDate = storeLot.endDate ?: expiryIso,
                    lotProductionDate = storeLot.productionDate,
                    lotSerialNo = storeLot.serialNumber,
                    storageLocation = storeLot.storageLocation,
                    lotPriceIn = storeLot.price,
                ),
            )
        }
    }
    return true
}

internal suspend fun OrdersViewModel.loadPartnerItemMarkersImpl(partnerId: Int) {
    val app = appContext
    val online = app == null || !OfflineConnectionMode.isExplicitOffline(app)
    val rows = if (online) runCatching { fetchPartnerItemMarkers(partnerId).body() }.getOrNull() else null
    val snapshot = when {
        rows != null -> rows.associate { it.goodId to it.markerType } to
            rows.associate { it.goodId to (it.quantity ?: 0.0) }
        app != null -> OfflineRepository.get(app).loadLocalPartnerItemMarkers(partnerId)?.let { it.markers to it.quantities }
        else -> null
    } ?: return
    _newOrderState.update {
        if (it.selectedPartner?.id != partnerId) it
        else it.copy(partnerItemMarkers = snapshot.first, partnerItemQuantities = snapshot.second)
    }
}

internal fun OrdersViewModel.createPartnerImpl(
    context: Context,
    request: CreatePartnerRequestDTO,
    onResult: (Boolean, String, PartnerDTO?) -> Unit,
) {
    val app = context.applicationContext
    viewModelScope.launch {
        val result = runCatching {
            if (OfflineConnectionMode.isExplicitOffline(app) || !isManagerNetworkReachable(app)) {
                CreatePartnerSave(app, request).invoke() to "Клиентът е записан локално и ще се изпрати при синхронизация."
            } else {
                val r = api.createPartner(request)
                val body = r.body()
                val partner = body?.partner?.takeIf { r.isSuccessful && body.ok }
                    ?: error(body?.message?.ifBlank { null } ?: "Грешка ${r.code()} при създаване на клиент.")
                partner to body.message.ifBlank { "Клиентът е създаден." }
            }
        }
        result.onSuccess { (partner, message) ->
            _newOrderState.update { it.copy(partners = it.partners + partner) }
            setPartner(partner)
            onResult(true, message, partner)
        }.onFailure { e ->
            if (e is CancellationException) throw e
            onResult(false, e.message ?: "Грешка при създаване на клиент.", null)
        }
    }
}
