package com.lanlavo.fastpos.data.local.offline

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO

class OfflineRepository(
    private val dao: OfflineDao,
    private val gson: Gson
) {
    var lastDownloadUsedLegacyFallback: Boolean = false
        private set

    // Удаляет из outbox расчёты в статусе PENDING/ERROR, в которых есть указанный документ.
    private suspend fun deletePendingSettlementsForOperation(operationType: Int, documentNumber: Int) {
        // Non-positive keys return before the outbox is read, so nothing is deleted.
        if (operationType <= 0 || documentNumber <= 0) return
        val rows = dao.outboxByKinds(listOf("SETTLEMENT"))
            .filter { it.status == "PENDING" || it.status == "ERROR" }
        rows.forEach { entry ->
            val payload = gson.fromJson(entry.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@forEach
            val matches = payload.documents.any {
                it.operationType == operationType && it.documentNumber == documentNumber
            }
            // One matching document deletes the whole settlement entry, including any other
            // documents it carries.
            if (matches) dao.deleteOutboxEntry(entry.id)
        }
    }

    suspend fun deliveryRequestRowsForPartner(partnerId: Int): List<OperationDTO> =
        cachedOperationRows { it.deliveryRequestsJson }
            .filter { (it.partnerId ?: 0) == partnerId }

    suspend fun customerOrderRowsForPartner(partnerId: Int): List<OperationDTO> =
        cachedOperationRows { it.customerOrdersJson }
            .filter { (it.partnerId ?: 0) == partnerId }

    // Строки без partnerName/partnerCompany2 не находятся.
    suspend fun customerOrderRowsForTransfer(sourceObjectId: Int, targetObjectName: String): List<OperationDTO> {
        val t = targetObjectName.trim()
        if (t.isEmpty()) return emptyList()
        return cachedOperationRows { it.customerOrdersJson }
            .filter { (it.objectId ?: 0) == sourceObjectId && partnerCompanyMatches(it, t) }
    }

    private fun partnerCompanyMatches(row: OperationDTO, company: String): Boolean {
        // Both sides are trimmed and compared ignoring case.
        val t = company.trim()
        if (t.isEmpty()) return false
        row.partnerName?.let {
            if (it.trim().equals(t, ignoreCase = true)) return true
        }
        row.partnerCompany2?.let {
            if (it.trim().equals(t, ignoreCase = true)) return true
        }
        return false
    }

    private suspend fun cachedOperationRows(jsonSelector: (OfflineSyncMetaEntity) -> String): List<OperationDTO> {
        // With no sync meta cached yet, every lookup returns an empty list.
        val meta = dao.getSyncMeta() ?: return emptyList()
        // The TypeToken keeps the OperationDTO element type; a plain List class would not carry
        // it.
        val type = object : TypeToken<List<OperationDTO>>() {}.type
        return gson.fromJson<List<OperationDTO>>(jsonSelector(meta), type).orEmpty()
    }

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null
    }
}
