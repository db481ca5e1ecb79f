/*
 * Holds the JSON body for creating a partner, with each property sent under its SerializedName
 * key, such as tax_no.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only company and userId are required, and groupId falls back to -1 when the caller omits it.
 */
data class CreatePartnerRequestDTO(
    @SerializedName("code") val code: String? = null,
    @SerializedName("company") val company: String,
    @SerializedName("mol") val mol: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("tax_no") val taxNo: String? = null,
    @SerializedName("bulstat") val bulstat: String? = null,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("group_id") val groupId: Int = -1
)
