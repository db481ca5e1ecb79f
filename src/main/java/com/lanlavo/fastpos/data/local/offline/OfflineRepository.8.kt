package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.OfflineOutboxKind

class OfflineRepository private constructor(private val context: Context) {
    private val dao: OfflineDao
    private val gson = Gson()

    // Prefers the stored sync object, then the first operation in the payload, then the default sync object.
    private suspend fun resolveObjectIdForOutboxEntry(entry: OfflineOutboxEntity): Int {
        val meta = dao.getSyncMeta()
        if (meta != null && meta.objectId > 0) return meta.objectId
        // A payload that fails to parse counts as empty, so resolution falls through to the
        // default sync object instead of throwing.
        val ops = runCatching { gson.fromJson<List<CreateOperationDTO>>(entry.payloadJson, object : TypeToken<List<CreateOperationDTO>>() {}.type) }.getOrNull().orEmpty()
        val fromPayload = ops.firstOrNull()?.objectId?.takeIf { id -> id > 0 }
        if (fromPayload != null) return fromPayload
        return resolveSyncObjectId(0)
    }

    private fun OfflineOutboxKind.toCounterOperationType(): Int? = when (this) {
        OfflineOutboxKind.SALE -> 2
        OfflineOutboxKind.DELIVERY -> 1
        OfflineOutboxKind.STORNO -> 34
        OfflineOutboxKind.CREDIT -> 27
        else -> null
    }

    private suspend fun reconcileAcctCountersAfterUpload(sessionStats: OfflineUploadSessionStats) {
        val objectId = resolveSyncObjectId(0)
        if (objectId <= 0) return
        sessionStats.opAcctRanges.forEach { (operationType, range) ->
            if (operationType > 0) {
                // Only the last number of each uploaded range is used, so the counter moves to the
                // highest number the server assigned in this session.
                advanceAcctCounterAfterServerAcct(operationType, objectId, range.last)
            }
        }
    }

    internal suspend fun refreshAcctCountersFromServer(objectId: Int, userId: Int) {
        val response = api.getOfflineAcctCounters(objectId = objectId, userId = userId)
        if (!response.isSuccessful) return
        val body = response.body() ?: return
        // A failed response, missing body, not-ok flag or empty counter map leaves local counters
        // untouched.
        if (!body.ok || body.acctCounters.isEmpty()) return
        applyAlignedServerCounters(objectId, body.acctCounters, body.numberByObject)
    }

    suspend fun lookupInvoiceNumberForSale(
        operationType: Int,
        documentNumber: Int,
    ): String? {
        if (documentNumber <= 0) return null
        val keys = saleInvoiceKeys()
        // Falls back to the keys stored under operation types 2 and 16.
        return keys[operationType to documentNumber]
            ?: keys[2 to documentNumber]
            ?: keys[16 to documentNumber]
    }

    companion object {
        @Volatile private var INSTANCE: OfflineRepository? = null
        /**
         * Double-checked locking builds one instance; holding the application context keeps it
         * from outliving a shorter-lived context.
         */
        fun get(context: Context): OfflineRepository = INSTANCE ?: synchronized(this) { INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it } }
    }
}
