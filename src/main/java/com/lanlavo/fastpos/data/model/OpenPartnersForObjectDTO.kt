/*
 * Pairs one object id with the list of partner ids Gson reads for it from JSON.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class OpenPartnersForObjectDTO(
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("partner_ids") val partnerIds: List<Int> = emptyList(),
)
