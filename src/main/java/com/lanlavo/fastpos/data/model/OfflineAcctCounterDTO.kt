/*
 * Gson model of one account counter for an operation type and object. Each key is read in
 * snake_case, camelCase or PascalCase, and a missing key leaves 0.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class OfflineAcctCounterDTO(
    @SerializedName(value = "operation_type", alternate = ["operationType", "OperationType"])
    val operationType: Int = 0,
    @SerializedName(value = "object_id", alternate = ["objectId", "ObjectId"])
    val objectId: Int = 0,
    @SerializedName(value = "max_acct", alternate = ["maxAcct", "MaxAcct"])
    val maxAcct: Int = 0,
    @SerializedName(value = "next_acct", alternate = ["nextAcct", "NextAcct"])
    val nextAcct: Int = 0
)
