/*
 * Gson maps a partner lookup reply here, and keys missing from the JSON keep their defaults:
 * false, an empty message or a null lookup.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class PartnerLookupResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("found") val found: Boolean = false,
    @SerializedName("message") val message: String = "",
    @SerializedName("lookup") val lookup: PartnerLookupInfoDTO? = null
)
