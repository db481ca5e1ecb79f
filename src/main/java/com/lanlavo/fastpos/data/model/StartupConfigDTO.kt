/*
 * Holds startup settings that Gson decodes from JSON, with keys that match the camelCase property
 * names.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, which Gson uses,
 * and any key absent from the JSON keeps its default; for example, a payload holding only userName
 * yields userId 1, objectId -1, message "OK" and empty allowedObjectIds and blockedControls lists.
 */
data class StartupConfigDTO(
    @SerializedName("userId") val userId: Int = 1,
    @SerializedName("userName") val userName: String = "",
    @SerializedName("objectId") val objectId: Int = -1,
    @SerializedName("objectName") val objectName: String = "",
    @SerializedName("vatIncluded") val vatIncluded: Boolean = true,
    @SerializedName("workMode") val workMode: Int = 0,
    @SerializedName("allowNegativeStore") val allowNegativeStore: Boolean = false,
    @SerializedName("maxDiscountPercent") val maxDiscountPercent: Double = 0.0,
    @SerializedName("lockUsersByObject") val lockUsersByObject: Boolean = false,
    @SerializedName("numberDocumentsByObject") val numberDocumentsByObject: Boolean = false,
    @SerializedName("allowedObjectIds") val allowedObjectIds: List<Int> = emptyList(),
    @SerializedName("allowPriceRules") val allowPriceRules: Boolean = true,
    @SerializedName("allowEditSalePrice") val allowEditSalePrice: Boolean = true,
    @SerializedName("showAvailableQuantities") val showAvailableQuantities: Boolean = true,
    @SerializedName("showCostPrices") val showCostPrices: Boolean = true,
    @SerializedName("blockedControls") val blockedControls: List<String> = emptyList(),
    @SerializedName("message") val message: String = "OK"
)
