/*
 * Models a partner-creation reply made of an ok flag, a message text and an optional created
 * PartnerDTO.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class CreatePartnerResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String = "",
    @SerializedName("partner") val partner: PartnerDTO? = null
)
