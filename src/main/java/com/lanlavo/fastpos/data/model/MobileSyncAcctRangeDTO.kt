/*
 * Holds a kind with minimum and maximum account numbers, serialized under snake_case keys.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class MobileSyncAcctRangeDTO(
    @SerializedName("kind") val kind: String,
    @SerializedName("min_acct") val minAcct: Int,
    @SerializedName("max_acct") val maxAcct: Int,
)
