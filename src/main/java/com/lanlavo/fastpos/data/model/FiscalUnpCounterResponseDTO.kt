/*
 * Gson-mapped counter reply; every field has a default, so missing keys leave next_counter at 1
 * and max_counter at 0.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class FiscalUnpCounterResponseDTO(
    @SerializedName("max_counter") val maxCounter: Long = 0L,
    @SerializedName("next_counter") val nextCounter: Long = 1L,
    @SerializedName("user_code") val userCode: String = "",
    @SerializedName("ecr_id") val ecrId: String = "",
)
