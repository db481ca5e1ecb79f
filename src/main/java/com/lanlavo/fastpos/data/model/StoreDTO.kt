/*
 * Maps an item's stock record in one object, with quantity, price and optional lot, expiry,
 * serial, production and location details.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Keys are snake_case only, with no alternates; good_id goes into itemId and qtty into quantity.
 */
data class StoreDTO(
    @SerializedName("object_id") val objectId: Int?,
    @SerializedName("good_id") val itemId: Int,
    @SerializedName("qtty") val quantity: Double?,
    @SerializedName("price") val price: Double?,
    @SerializedName("lot") val lot: String? = null,
    @SerializedName("lot_id") val lotId: Int? = null,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("serial_number") val serialNumber: String? = null,
    @SerializedName("production_date") val productionDate: String? = null,
    @SerializedName("storage_location") val storageLocation: String? = null
)
