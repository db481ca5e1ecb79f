/*
 * Room table row that stores the next account number for each pair of operation type and object
 * id.
 */
package com.lanlavo.fastpos.data.local.offline

import androidx.room.Entity

@Entity(tableName = "offline_acct_counter", primaryKeys = ["operationType", "objectId"])
data class OfflineAcctCounterEntity(
    val operationType: Int,
    val objectId: Int,
    val nextAcct: Int,
)
