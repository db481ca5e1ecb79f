/*
 * Holds one partner record read from JSON by Gson, with each property bound to its JSON key
 * through SerializedName. Several properties also accept alternate key spellings, such as
 * PascalCase or camelCase forms, so differently cased payloads fill the same fields.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Kotlin defaults such as priceGroup = 1 and discount = 0.0 apply when the class is built in code.
 * For alternates like taxNo's four names, Gson writes the primary key and reads any listed one; if
 * several appear, the last one read wins.
 */
data class PartnerDTO(
    @SerializedName("id")          val id:           Int,
    @SerializedName("company")     val company:      String,
    // city may be null
    @SerializedName("city")        val city:         String?,
    @SerializedName("phone")       val phone:        String?,
    @SerializedName("group_id")    val groupId:      Int?,
    @SerializedName("price_group") val priceGroup:   Int = 1,
    @SerializedName("discount")    val discount:     Double = 0.0,
    @SerializedName("code")        val code:         String?,
    @SerializedName("payment_days") val paymentDays: Int = 0,
    @SerializedName("deleted")     val deleted:      Boolean = false,
    @SerializedName("bulstat")     val bulstat:      String? = null,
    @SerializedName("address")     val address:      String? = null,
    // Данни на обекта — приемат и PascalCase алтернативи.
    @SerializedName(value = "company2", alternate = ["Company2"]) val company2: String? = null,
    @SerializedName(value = "mol2", alternate = ["MOL2"]) val mol2: String? = null,
    @SerializedName(value = "city2", alternate = ["City2"]) val city2: String? = null,
    @SerializedName(value = "address2", alternate = ["Address2"]) val address2: String? = null,
    // ЗДДС/VAT номер.
    @SerializedName(value = "tax_no", alternate = ["taxNo", "TaxNo", "vat_id"]) val taxNo: String? = null,
    // МОЛ.
    @SerializedName(value = "mol", alternate = ["MOL"]) val mol: String? = null,
)
