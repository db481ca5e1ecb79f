/*
 * Holds one offline sync bundle as Gson reads it from JSON, with each property bound to its
 * snake_case key by @SerializedName. It carries a success flag with optional error text, the sync
 * time, the object id, the data generation and work-mode settings, plus the reference lists
 * (items, partners, locations, users, stores, price rules, operations and open debts).
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor. Keys absent from the
 * JSON then keep these values: ok false, counts 0, empty lists, referenceDays 7 and an empty
 * baseCurrency.
 */
data class OfflineSyncPackDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("error") val error: String? = null,
    @SerializedName("synced_at") val syncedAt: String? = null,
    @SerializedName("object_id") val objectId: Int = 0,
    @SerializedName("data_generation") val dataGeneration: Long = 0L,
    @SerializedName("work_mode") val workMode: Int = 0,
    @SerializedName("number_by_object") val numberByObject: Boolean = false,
    @SerializedName("acct_counters") val acctCounters: List<OfflineAcctCounterDTO> = emptyList(),
    @SerializedName("items") val items: List<ItemDTO> = emptyList(),
    @SerializedName("item_groups") val itemGroups: List<GoodsGroupDTO> = emptyList(),
    @SerializedName("partners") val partners: List<PartnerDTO> = emptyList(),
    @SerializedName("partner_groups") val partnerGroups: List<PartnersGroupDTO> = emptyList(),
    @SerializedName("locations") val locations: List<LocationDTO> = emptyList(),
    @SerializedName("location_groups") val locationGroups: List<NomenclatureGroupDTO> = emptyList(),
    @SerializedName("users") val users: List<UserDTO> = emptyList(),
    @SerializedName("user_groups") val userGroups: List<NomenclatureGroupDTO> = emptyList(),
    @SerializedName("store") val store: List<StoreDTO> = emptyList(),
    @SerializedName("price_rules") val priceRules: List<OfflinePriceRuleDTO> = emptyList(),
    @SerializedName("delivery_requests") val deliveryRequests: List<OperationDTO> = emptyList(),
    @SerializedName("customer_orders") val customerOrders: List<OperationDTO> = emptyList(),
    @SerializedName("reference_days") val referenceDays: Int = 7,
    @SerializedName("base_currency") val baseCurrency: String = "",
    // Открытые долги партнёров.
    @SerializedName("open_debts") val openDebts: List<LocalOpenDebt> = emptyList(),
)
