/*
 * Gson-mapped reply to creating a partner from a bulstat: a success flag, a message and an
 * optional partner.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class CreatePartnerFromBulstatResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String = "",
    @SerializedName("partner") val partner: PartnerDTO? = null
)
