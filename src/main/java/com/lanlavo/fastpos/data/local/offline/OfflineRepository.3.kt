package com.lanlavo.fastpos.data.local.offline

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineRepository(
    private val dao: OfflineDao,
) {
    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null
    }

    private val allocationMutex = Mutex()

    /** Заделя следващия offline ClientAcct за OperType/обект; изисква успешна синхронизация. */
    suspend fun allocateClientAcct(operationType: Int, objectId: Int): Int {
        // The lock keeps the read of the counter and its update together, so two concurrent
        // callers on this instance cannot get the same number.
        allocationMutex.withLock {
            requireSuccessfulSyncBeforeOfflineAllocation()
            ensureAcctCounterExists(operationType, objectId)
            val counter = dao.getAcctCounter(operationType, objectId)
                ?: error("Липсва брояч за OperType=$operationType. Направете синхронизация.")
            // OperType 101 се номерира спрямо чакащите номера на фактури.
            val pendingMax = if (operationType == 101) {
                maxPendingInvoiceNumberValue()
            } else {
                maxPendingAcctForOperation(operationType)
            }
            // Never reuse a number still waiting in the outbox: counter 5 with pending max 7 gives
            // 8, and 9 is stored as next.
            val acct = maxOf(counter.nextAcct, pendingMax + 1)
            dao.updateAcctNext(operationType, objectId, acct + 1)
            updateAcctCountersSnapshotEntry(operationType, objectId, acct + 1)
            return acct
        }
    }

    /** Следващ брояч спрямо сървъра, чакащите записи и локалния брояч; null, ако няма от какво да се изчисли. */
    private fun computeAlignedNextAcct(serverNext: Int?, pendingMax: Int, localNext: Int?): Int? {
        if (serverNext != null && pendingMax <= 0) {
            return serverNext
        }
        if (serverNext != null) {
            // Pending records can outrun the server: server 10 with pending max 12 gives 13.
            return maxOf(serverNext, pendingMax + 1)
        }
        if (pendingMax > 0 && localNext != null) {
            return maxOf(localNext, pendingMax + 1)
        }
        return null
    }

    private suspend fun maxPendingAcctForOperation(operationType: Int): Int {
        return dao.pendingOutboxOrdered()
            .filter { it.operationType == operationType }
            .mapNotNull { it.clientAcct.takeIf { acct -> acct > 0 } }
            .maxOrNull()
            ?: 0
    }

    private suspend fun maxPendingInvoiceNumberValue(): Int =
        collectPendingInvoiceNumbers()
            .mapNotNull { invoiceNumberToLong(it) }
            .fold(0) { acc, value -> maxOf(acc, value.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) }

    private suspend fun requireSuccessfulSyncBeforeOfflineAllocation() {
        val meta = dao.getSyncMeta()
        // A zero or negative timestamp counts as never synced.
        if (meta == null || meta.lastDownloadAtEpochMs <= 0L) {
            throw IllegalStateException("Направете пълна синхронизация преди офлайн запис на документи.")
        }
    }

}
