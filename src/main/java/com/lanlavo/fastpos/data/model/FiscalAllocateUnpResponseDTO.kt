/*
 * Gson fills these fields from snake_case keys: unp, its Long counter and description, ecr_id and
 * user_code. None of them has a default.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class FiscalAllocateUnpResponseDTO(
    @SerializedName("unp") val unp: String,
    @SerializedName("unp_counter") val unpCounter: Long,
    @SerializedName("unp_description") val unpDescription: String,
    @SerializedName("ecr_id") val ecrId: String,
    @SerializedName("user_code") val userCode: String
)
