/*
 * Describes a revision batch for one object, operator and user, carrying its line items plus an
 * optional note and date string.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class CreateRevisionBatchRequestDTO(
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("operator_id") val operatorId: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("note") val note: String? = null,
    @SerializedName("date") val date: String? = null,
    @SerializedName("lines") val lines: List<RevisionBatchLineDTO>
)
