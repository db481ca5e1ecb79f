/*
 * Holds, as one immutable value, everything the new-order form shows and edits: loading and saving
 * flags, the catalogue and nomenclature lists, and the stock, lot, price and marker maps keyed by
 * Int ids. It also holds the selected partner, location and rows, the user's permissions, document
 * fields such as note, discount and delivery date, and the documents linked for delivery requests,
 * customer orders and storno. It defines no behaviour: a new state is made with copy, changing
 * only the fields that moved. Several fields come in pairs, such as a set of linked document
 * numbers next to the list of those documents, or transferDestinationStoreItems describing stock
 * at transferDestinationLocation.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.GoodsGroupDTO
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.LocationDTO
import com.lanlavo.fastpos.data.model.NomenclatureGroupDTO
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.PartnersGroupDTO
import com.lanlavo.fastpos.data.model.StoreDTO
import com.lanlavo.fastpos.data.model.UserDTO
import com.lanlavo.fastpos.util.StornoFiscalBonFormData
import java.time.LocalDate

/**
 * Every field has a default, so NewOrderUiState() is an idle, empty form with no partner, location
 * or rows selected. The deliveryDate default calls LocalDate.now() only when the constructor runs
 * without that argument. copy passes the current value instead, so a state built before midnight
 * keeps the earlier date until deliveryDate is set explicitly. Because this is a data class,
 * equality compares every field, including whole lists and maps, so two states differ as soon as
 * one row or map entry differs. The percent fields are documented as 0–100, but the constructor
 * checks nothing, so that range is kept by whoever sets them.
 */
data class NewOrderUiState(
    val isLoading: Boolean = false,
    /** Отдельный индикатор загрузки списка товаров. */
    val isCatalogLoading: Boolean = false,
    val isSaving: Boolean = false,
    val items: List<ItemDTO> = emptyList(),
    val itemGroups: List<GoodsGroupDTO> = emptyList(),
    val partners: List<PartnerDTO> = emptyList(),
    val partnerGroups: List<PartnersGroupDTO> = emptyList(),
    val locations: List<LocationDTO> = emptyList(),
    val users: List<UserDTO> = emptyList(),
    val locationGroups: List<NomenclatureGroupDTO> = emptyList(),
    val userGroups: List<NomenclatureGroupDTO> = emptyList(),
    val storeItems: Map<Int, Double> = emptyMap(),
    /** Лоты склада по товару. */
    val storeLotsByItem: Map<Int, List<StoreDTO>> = emptyMap(),
    val lastPrices: Map<Int, Double> = emptyMap(),
    /** Маркер последнего заказа по товару. */
    val partnerItemMarkers: Map<Int, Int> = emptyMap(),
    /** Количество товара в последних операциях по выбранной локации. */
    val partnerItemQuantities: Map<Int, Double> = emptyMap(),
    /** Идёт загрузка данных выбранного партнёра. */
    val partnerBlankaLoading: Boolean = false,
    /** Баланс выбранного партнёра. */
    val partnerBalance: Double = 0.0,
    /** Баланс партнёра просрочен. */
    val partnerBalanceOverdue: Boolean = false,
    val selectedRows: List<OrderRow> = emptyList(),
    /** Тип операции документа (`operation_type`). */
    val selectedOperationType: Int = 2,
    val selectedPartner: PartnerDTO? = null,
    val selectedLocation: LocationDTO? = null,
    val currentUserId: Int = 1,
    /** Уровень текущего пользователя. */
    val currentUserLevel: Int = 0,
    /** Право создавать партнёров. */
    val canCreatePartner: Boolean = true,
    /** Право применять ценовые правила. */
    val allowPriceRules: Boolean = true,
    /** Право изменять цену продажи. */
    val allowEditSalePrice: Boolean = true,
    /** Показывать доступные остатки. */
    val showAvailableQuantities: Boolean = true,
    /** Показывать себестоимость. */
    val showCostPrices: Boolean = true,
    /** Максимальный процент скидки (0–100). */
    val maxDiscountPercent: Double = 0.0,
    val vatIncluded: Boolean = true,
    /** Режим работы. */
    val workMode: Int = 0,
    /** Разрешены отрицательные остатки. */
    val allowNegativeStore: Boolean = false,
    val note: String = "",
    /** Процент скидки на весь документ (0–100). */
    val documentDiscountPercent: Double = 0.0,
    val deliveryDate: LocalDate = LocalDate.now(),
    /** Смещение даты доставки в днях от «сегодня». */
    val deliveryDaysOffset: Int = 0,
    val applyDeliveryDateToNextOrder: Boolean = false,
    val success: Boolean = false,
    /** После успешной продажи — запрос на экран оплаты. */
    val pendingSettlementAfterSale: PendingSettlementAfterSale? = null,
    val error: String? = null,
    val infoMessages: List<String> = emptyList(),
    /** Номера документов запросов доставки, привязанные к текущему черновику. */
    val linkedDeliveryRequestDocumentNumbers: Set<Int> = emptySet(),
    val linkedDeliveryRequestDocuments: List<DeliveryRequestDocUi> = emptyList(),
    /** Номера заказов, привязанных к черновику. */
    val linkedCustomerOrderDocumentNumbers: Set<Int> = emptySet(),
    val linkedCustomerOrderDocuments: List<DeliveryRequestDocUi> = emptyList(),
    /** Спрос по запросам для сравнения с количеством в черновике. */
    val requestComparisonQtyByGoodId: Map<Int, Double> = emptyMap(),
    /** Форма черновика, например `sale`. */
    val orderDraftStyle: String = "sale",
    /** Второй склад для перемещений. */
    val transferDestinationLocation: LocationDTO? = null,
    /** Остатки на [transferDestinationLocation]. */
    val transferDestinationStoreItems: Map<Int, Double> = emptyMap(),
    /** Товары, у которых количество пришло с проверки остатков. */
    val revisionGoodsLoadedFromStock: Set<Int> = emptySet(),
    /** Локация из восстановленного черновика ревизии. */
    val revisionDraftRestoredLocationId: Int? = null,
    /** Документы-источники для сторно, привязанные к черновику. */
    val linkedStornoSourceDocumentNumbers: Set<Int> = emptySet(),
    val linkedStornoSourceDocuments: List<DeliveryRequestDocUi> = emptyList(),
    /** Сторно оформляется как кредит-нота. */
    val stornoCreditIsCreditNote: Boolean = false,
    /** Тип операции исходной продажи. */
    val stornoSourceSaleOperationType: Int? = null,
    /** Номер счёта исходной продажи. */
    val stornoSourceSaleInvoiceNumber: String? = null,
    val stornoSourceSaleHasFiscalBon: Boolean = false,
    /** Данные формы фискального сторно продажи. */
    val stornoFiscalBonForm: StornoFiscalBonFormData? = null,
    /** The send-later queue entry taken into the form: its save marks it sent (or for a retry). */
    val queueEntryId: Long? = null,
)
