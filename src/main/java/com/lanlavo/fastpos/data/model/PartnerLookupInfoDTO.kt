package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Данни за фирма от справка по идентификатор.
 */
data class PartnerLookupInfoDTO(
    @SerializedName("bulstat")  val bulstat: String = "",
    @SerializedName(value = "tax_no", alternate = ["taxNo"]) val taxNo: String = "",
    @SerializedName("company")  val company: String = "",
    @SerializedName("city")     val city: String = "",
    @SerializedName("address")  val address: String = "",
    // МОЛ.
    @SerializedName("mol")      val mol: String = "",
    // Източник на информацията.
    @SerializedName("source")   val source: String = "",
)
