/*
 * Holds one row of an operation as Gson reads it from JSON, putting the document header, partner,
 * object, user and a single item line with quantity, prices, lot, discount and VAT into one
 * immutable record. Each property takes the value of the key in its @SerializedName annotation.
 * Where alternate names are listed, any of those keys is accepted, and if a payload holds several
 * of them, Gson keeps the last one it reads. Nearly every field is nullable. Only id,
 * operationType and documentNumber are plain Int, so Gson leaves them 0 when their key is missing.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only some parameters have defaults, so the class has no no-argument constructor, and Gson builds
 * it without calling any constructor. The Kotlin defaults, such as 0 for srcDocId and
 * orderTransformed, apply only when Kotlin code creates the object, and a missing key leaves the
 * field null. The item id comes from the key good_id, while the item's name and code come from
 * item_name and item_code.
 */
data class OperationDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("operation_type") val operationType: Int,
    @SerializedName("document_number") val documentNumber: Int,
    @SerializedName("date") val date: String?,
    @SerializedName("partner_id") val partnerId: Int?,
    @SerializedName("partner_name") val partnerName: String?,
    @SerializedName(value = "partner_company2", alternate = ["PartnerCompany2"]) val partnerCompany2: String? = null,
    @SerializedName("partner_bulstat") val partnerBulstat: String? = null,
    @SerializedName("partner_city") val partnerCity: String? = null,
    @SerializedName("partner_address") val partnerAddress: String? = null,
    @SerializedName(value = "partner_city2", alternate = ["PartnerCity2"]) val partnerCity2: String? = null,
    @SerializedName(value = "partner_address2", alternate = ["PartnerAddress2"]) val partnerAddress2: String? = null,
    @SerializedName(value = "partner_tax_no", alternate = ["partnerTaxNo", "PartnerTaxNo"]) val partnerTaxNo: String? = null,
    @SerializedName(value = "partner_mol", alternate = ["PartnerMol"]) val partnerMol: String? = null,
    @SerializedName(value = "partner_mol2", alternate = ["PartnerMol2"]) val partnerMol2: String? = null,
    @SerializedName("object_id") val objectId: Int?,
    @SerializedName("object_name") val objectName: String?,
    @SerializedName(value = "object_name2", alternate = ["ObjectName2"]) val objectName2: String? = null,
    @SerializedName("user_id") val userId: Int? = null,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName(value = "user_name2", alternate = ["UserName2"]) val userName2: String? = null,
    @SerializedName("good_id") val itemId: Int?,
    @SerializedName("item_name") val itemName: String?,
    @SerializedName(value = "item_name2", alternate = ["ItemName2", "good_name2"]) val itemName2: String? = null,
    @SerializedName("item_code") val itemCode: String?,
    @SerializedName("measure1") val measure1: String? = null,
    @SerializedName("serial_number") val serialNumber: String? = null,
    @SerializedName("qtty") val quantity: Double?,
    @SerializedName("price_in") val priceIn: Double? = null,
    @SerializedName("price_out") val priceOut: Double?,
    @SerializedName("lot") val lot: String? = null,
    @SerializedName("lot_id") val lotId: Int? = null,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName(value = "lot_production_date", alternate = ["production_date", "ProductionDate"]) val lotProductionDate: String? = null,
    @SerializedName(value = "storage_location", alternate = ["StorageLocation"]) val storageLocation: String? = null,
    @SerializedName("discount") val discount: Double? = null,
    @SerializedName("note") val note: String?,
    @SerializedName("src_doc_id") val srcDocId: Int? = 0,
    @SerializedName(value = "order_transformed", alternate = ["orderTransformed"]) val orderTransformed: Int? = 0,
    @SerializedName("user_real_time") val userRealTime: String? = null,
    @SerializedName("vat_rate") val vatRate: Double? = null,
    @SerializedName("vat_group") val vatGroup: String? = null
)
