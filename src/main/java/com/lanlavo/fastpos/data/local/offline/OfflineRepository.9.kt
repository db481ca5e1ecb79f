package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.lanlavo.fastpos.data.model.OfflineAcctCounterDTO
import kotlin.math.max

class OfflineRepository(
    private val context: Context,
    internal val dao: OfflineDao
) {

    companion object {
        @Volatile private var INSTANCE: OfflineRepository? = null
    }

    // Stores each server counter after aligning it with pending local numbers and the
    // locally stored counter, then caches the applied counters as a snapshot.
    private suspend fun applyAlignedServerCounters(
        objectId: Int,
        counters: List<OfflineAcctCounterDTO>,
        numberByObject: Boolean
    ) {
        val applied = counters.mapNotNull { dto ->
            val incoming = dto.toAcctCounterEntity(defaultObjectId = objectId) ?: return@mapNotNull null
            val pendingMax = if (incoming.operationType == 101) {
                maxPendingInvoiceNumberValue()
            } else {
                maxPendingAcctForOperation(incoming.operationType)
            }
            val local = dao.getAcctCounter(incoming.operationType, incoming.objectId)
            val limitedNextAcct = computeAlignedNextAcct(
                serverNext = incoming.nextAcct,
                pendingMax = pendingMax,
                localNext = local?.nextAcct
            )
            // When alignment yields null, the server's next number is stored unchanged.
            val finalNext = limitedNextAcct ?: incoming.nextAcct
            val updates = incoming.copy(nextAcct = finalNext)
            dao.upsertAcctCounters(listOf(updates))
            // maxAcct is raised to at least finalNext - 1, so the snapshot never reports a maximum
            // below the last number already handed out.
            dto.copy(
                objectId = updates.objectId,
                maxAcct = max(dto.maxAcct, finalNext - 1),
                nextAcct = finalNext
            )
        }
        // No snapshot is written when nothing was applied.
        if (applied.isNotEmpty()) {
            OfflineMasterDataCache.saveAcctCountersSnapshot(
                context = context,
                counters = applied,
                numberByObject = numberByObject
            )
        }
    }

    /**
     * Parses an invoice number into its numeric value, ignoring leading zeros.
     * Returns null when the text is blank or not numeric.
     */
    private fun invoiceNumberToLong(value: String): Long? {
        val clean = value.trim()
        if (clean.isBlank()) return null
        // A value of only zeros trims to an empty string, so the fallback parses the untrimmed
        // text and returns 0.
        return clean.trimStart('0').toLongOrNull() ?: clean.toLongOrNull()
    }

    private fun formatInvoiceNumber(value: Long): String {
        // Values below 1 print as 1, padded to ten digits (42 gives "0000000042"); longer numbers
        // are not cut.
        return max(value, 1L).toString().padStart(10, '0')
    }

    private fun formatInvoiceNumber(value: Int): String {
        return formatInvoiceNumber(value.toLong())
    }

}
