/*
 * Request body for a draft, serialized by Gson with snake_case keys, carrying its entries as a
 * list of MicroinvestDraftLineDTO.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only destObjectId and note may be left out; they default to null, which Gson's default settings
 * omit from the JSON.
 */
data class MicroinvestDraftRequestDTO(
    @SerializedName("kind") val kind: String,
    @SerializedName("form_id") val formId: Long,
    @SerializedName("partner_id") val partnerId: Int,
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("operator_id") val operatorId: Int,
    @SerializedName("dest_object_id") val destObjectId: Int? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("lines") val lines: List<MicroinvestDraftLineDTO>,
)
