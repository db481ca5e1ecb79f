/*
 * Gson response listing offline account counters for an object. Absent keys fall back to false, 0
 * or an empty list.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class OfflineAcctCountersResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("object_id") val objectId: Int = 0,
    @SerializedName("number_by_object") val numberByObject: Boolean = false,
    @SerializedName("acct_counters") val acctCounters: List<OfflineAcctCounterDTO> = emptyList()
)
