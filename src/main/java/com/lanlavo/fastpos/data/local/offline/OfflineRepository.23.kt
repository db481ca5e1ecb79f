package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.ApplicationLogInsertRequestDTO
import com.lanlavo.fastpos.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.MobileSyncLogRequestDTO
import com.lanlavo.fastpos.data.model.OfflineCreditNoteInvoiceOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineInvoiceOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO

class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        /**
         * Double-checked locking keeps one instance per process. Only the application context is
         * held, so a passed Activity is not retained.
         */
        fun get(context: Context): OfflineRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val dao = OfflineDatabase.get(context).offlineDao()
    private val gson = Gson()

    private suspend fun postMobileSyncLog(request: MobileSyncLogRequestDTO) {
        val response = getApi().insertMobileSyncLog(request)
        if (response.isSuccessful) return
        // The sync-log endpoint failed: record the same data as an application log instead.
        val acctRanges = request.acctRanges.mapNotNull { r ->
            runCatching { OfflineOutboxKind.valueOf(r.kind) }.getOrNull()?.let { it to (r.minAcct..r.maxAcct) }
        }.toMap()
        val api = getApi()
        // Range kinds that are not OfflineOutboxKind names are dropped, and for a repeated kind
        // the later range wins. Blank invoice bounds are omitted and equal bounds collapse to one
        // entry.
        val appLog = ApplicationLogInsertRequestDTO(
            userId = request.userId,
            description = OfflineSyncLogMessage.build(
                objectName = request.objectName ?: "",
                deviceName = request.deviceName ?: "",
                mode = if (request.mode == "upload") OfflineSyncLogMode.UPLOAD_ONLY else OfflineSyncLogMode.FULL,
                stats = OfflineUploadSessionStats(
                    amount = request.settledAmount,
                    acctRanges = acctRanges,
                    invoiceNumberScopeDigests = listOf(
                        request.issuedInvoiceMin?.trim()?.takeIf { it.isNotEmpty() },
                        request.issuedInvoiceMax?.trim()?.takeIf { it.isNotEmpty() }
                    ).filterNotNull().distinct(),
                    receivedInvoiceCount = request.receivedInvoiceCount
                ),
                baseCurrencyCode = resolveBaseCurrencyCode()
            ),
            objectName = "fastpos"
        )
        val fallback = api.insertApplicationLog(appLog)
        if (fallback.isSuccessful) return
        // A 404 from the sync-log call gets a message naming the missing route, even though the
        // fallback also failed.
        val message = if (response.code() == 404) {
            "обновете Мениджъра (липсва /api/proxy/offline/sync-log)"
        } else {
            val failed = if (!response.isSuccessful) response else fallback
            "HTTP ${failed.code()}: ${failed.errorBody()?.string().orEmpty()}"
        }
        // Reached only when both the sync-log call and the application-log fallback failed.
        throw IllegalStateException(message)
    }

    suspend fun clearReportsSessionAfterUpload() {
        val sessionStartedAtMillis = System.currentTimeMillis()
        OfflineMasterDataCache.clearReportsCache(context)
        OfflineMasterDataCache.setReportsSessionStart(context, sessionStartedAtMillis)
        // Only sent entries are removed, so pending outbox rows remain for the next upload.
        dao.deleteSentOutbox()
    }

    private suspend fun remapPartnerIdInPendingOutbox(localId: Int, serverId: Int) {
        // Only ids created offline (negative) are replaced by real server ids (positive). Any
        // other pair is a no-op.
        if (localId >= 0 || serverId <= 0) return
        dao.pendingOutboxOrdered()
            .filter { it.status != "SENT" }
            .forEach { op ->
                val updated = remapPartnerIdInPayload(op.kind, op.payloadJson, localId, serverId)
                // The remap returns the original string when nothing matched, so only changed
                // payloads are written back.
                if (updated != op.payloadJson) {
                    dao.updateOutboxPayload(op.id, updated)
                }
            }
    }

    private fun remapPartnerIdInPayload(
        kind: String,
        payloadJson: String,
        localId: Int,
        serverId: Int
    ): String {
        val opType = object : TypeToken<List<CreateOperationDTO>>() {}.type
        // PARTNER payloads are never rewritten, and any kind not listed here is read as a list of
        // operations.
        return when (kind) {
            "PARTNER" -> payloadJson
            "INVOICE" -> {
                // When Gson yields null, for example on empty JSON, the payload is kept unchanged.
                // The same applies in each branch.
                val payload = gson.fromJson(payloadJson, OfflineInvoiceOutboxPayload::class.java)
                    ?: return payloadJson
                if (payload.request.partnerId != localId) return payloadJson
                gson.toJson(
                    payload.copy(
                        request = payload.request.copy(partnerId = serverId)
                    )
                )
            }
            "SETTLEMENT" -> {
                val payload = gson.fromJson(payloadJson, SettlePaymentsRequestDTO::class.java)
                    ?: return payloadJson
                if (payload.partnerId != localId) return payloadJson
                gson.toJson(payload.copy(partnerId = serverId))
            }
            "CREDIT_NOTE_INVOICE" -> {
                val payload = gson.fromJson(payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java)
                    ?: return payloadJson
                if (payload.request.partnerId != localId) return payloadJson
                gson.toJson(
                    payload.copy(
                        request = payload.request.copy(partnerId = serverId)
                    )
                )
            }
            "DELIVERY_INVOICE" -> {
                val dto = gson.fromJson(payloadJson, CreateDeliveryInvoiceReceiptRequestDTO::class.java)
                    ?: return payloadJson
                if (dto.partnerId != localId) return payloadJson
                gson.toJson(dto.copy(partnerId = serverId))
            }
            else -> {
                val ops = gson.fromJson<List<CreateOperationDTO>>(payloadJson, opType)
                    ?: return payloadJson
                // A null partnerId counts as 0. Because localId is always negative here,
                // operations without a partner are never remapped.
                if (ops.none { (it.partnerId ?: 0) == localId }) return payloadJson
                gson.toJson(
                    ops.map { op ->
                        if ((op.partnerId ?: 0) == localId) op.copy(partnerId = serverId) else op
                    }
                )
            }
        }
    }

}
