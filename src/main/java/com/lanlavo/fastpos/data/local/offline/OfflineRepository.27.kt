package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.fastpos.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.OfflineCreditNoteInvoiceOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineFavoriteOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineInvoiceOutboxPayload
import com.lanlavo.fastpos.data.model.OfflinePartnerOutboxPayload
import com.lanlavo.fastpos.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO
import java.util.concurrent.CancellationException

/**
 * Process-wide holder of the offline database and the outbox upload logic. It keeps the
 * application context only.
 */
class OfflineRepository private constructor(
    context: Context
) {
    private val context = context.applicationContext
    private val dao = AppDb.get(context).offlineDao()
    private val gson = Gson()

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            // Double-checked locking on the volatile INSTANCE means only one repository and DAO
            // are created, even when called from several threads.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Sends one outbox entry to the server according to its kind. Every outcome becomes an
     * OutboxUploadAttempt, and only cancellation propagates as an exception.
     */
    private suspend fun uploadOutboxEntry(entry: OfflineOutboxEntity): OutboxUploadAttempt {
        return try {
            when (entry.kind) {
                "FISCAL_ECR" -> {
                    // Gson returns null for an empty payload string, which is reported as an empty
                    // payload.
                    val body = gson.fromJson(entry.payloadJson, RecordEcrReceiptRequestDTO::class.java)
                        ?: return OutboxUploadAttempt.Failure(entry, "Фискален бон: празен payload", "Празен fiscal ECR payload")
                    val resp = api.recordEcrReceipt(body)
                    if (!resp.isSuccessful) {
                        val err = resp.errorBody()?.string().orEmpty()
                        OutboxUploadAttempt.Failure(entry, "Фискален бон: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                    } else {
                        OutboxUploadAttempt.Success(entry, 0)
                    }
                }
                "DELIVERY_INVOICE" -> {
                    val body = gson.fromJson(entry.payloadJson, CreateDeliveryInvoiceReceiptRequestDTO::class.java)
                        ?: return OutboxUploadAttempt.Failure(entry, "Доставна фактура: празен payload", "Празен delivery invoice payload")
                    val resp = api.receiveDeliveryInvoice(body)
                    if (!resp.isSuccessful) {
                        val err = resp.errorBody()?.string().orEmpty()
                        // An "already registered" error means an earlier attempt reached the
                        // server, so the retry counts as a success.
                        if (OfflineSyncErrorMessage.isDeliveryInvoiceAlreadyRegisteredError(err)) {
                            OutboxUploadAttempt.Success(entry, 0, deliveryInvoiceUploadAlreadyApplied = true)
                        } else {
                            OutboxUploadAttempt.Failure(entry, "Доставна фактура: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                        }
                    } else {
                        OutboxUploadAttempt.Success(entry, 0, deliveryInvoiceUploadAlreadyApplied = true)
                    }
                }
                "INVOICE" -> {
                    val payload = gson.fromJson(entry.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                    val requestBody = payload?.request
                    if (payload == null || requestBody == null || payload.invoiceNumber.isBlank()) {
                        OutboxUploadAttempt.Failure(entry, "Фактура: празен payload", "Празен invoice payload")
                    } else {
                        val resolved = resolveInvoiceRequestForUpload(requestBody)
                        // The number stored at queue time overrides the resolved request's number.
                        // The gaps flag is read now, at upload time.
                        val finalBody = resolved.copy(
                            invoiceNumber = payload.invoiceNumber,
                            allowOfflineNumberGaps = isAllowOfflineNumberGapsEnabled()
                        )
                        val resp = api.createInvoice(finalBody)
                        if (resp.isSuccessful) {
                            // The number reported back is trimmed, while the request carries the
                            // payload value as stored.
                            OutboxUploadAttempt.Success(entry, 0, uploadedInvoiceNumber = payload.invoiceNumber.trim())
                        } else {
                            val err = resp.errorBody()?.string().orEmpty()
                            // A sale that is already invoiced counts as uploaded, which lets a
                            // retry after a lost response finish.
                            if (OfflineSyncErrorMessage.isSaleAlreadyInvoicedError(err)) {
                                OutboxUploadAttempt.Success(entry, 0, uploadedInvoiceNumber = payload.invoiceNumber.trim())
                            } else {
                                OutboxUploadAttempt.Failure(entry, "Фактура: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                            }
                        }
                    }
                }
                "CREDIT_NOTE_INVOICE" -> {
                    val payload = gson.fromJson(entry.payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java)
                    val requestBody = payload?.request
                    if (payload == null || requestBody == null || payload.creditNoteNumber.isBlank()) {
                        OutboxUploadAttempt.Failure(entry, "КИ фактура: празен payload", "Празен credit note invoice payload")
                    } else {
                        val resolved = resolveCreditNoteRequestForUpload(requestBody)
                        val finalBody = resolved.copy(
                            creditNoteNumber = payload.creditNoteNumber,
                            allowOfflineNumberGaps = isAllowOfflineNumberGapsEnabled()
                        )
                        val resp = api.createCreditNote(finalBody)
                        if (resp.isSuccessful) {
                            OutboxUploadAttempt.Success(entry, 0, uploadedCreditNoteNumber = payload.creditNoteNumber.trim())
                        } else {
                            val errBody = resp.errorBody()?.string().orEmpty()
                            // A credit note that is already issued counts as uploaded, which lets
                            // a retry after a lost response finish.
                            if (OfflineSyncErrorMessage.isCreditNoteAlreadyIssuedError(errBody)) {
                                OutboxUploadAttempt.Success(entry, 0, uploadedCreditNoteNumber = payload.creditNoteNumber.trim())
                            } else {
                                OutboxUploadAttempt.Failure(entry, "КИ фактура: HTTP ${resp.code()}", "HTTP ${resp.code()}: $errBody")
                            }
                        }
                    }
                }
                "SETTLEMENT" -> {
                    val body = gson.fromJson(entry.payloadJson, SettlePaymentsRequestDTO::class.java)
                        ?: return OutboxUploadAttempt.Failure(entry, "Разплащане: празен payload", "Празен settlement payload")
                    // A validation issue fails the entry locally, and the API is not called.
                    val issue = validateSettlementRequest(body)
                    if (issue != null) {
                        OutboxUploadAttempt.Failure(entry, "Разплащане: $issue", issue)
                    } else {
                        val resp = api.settlePayments(body)
                        if (!resp.isSuccessful) {
                            val err = resp.errorBody()?.string().orEmpty()
                            OutboxUploadAttempt.Failure(entry, "Разплащане: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                        } else {
                            // The paid amount goes back to the caller so the cache can be
                            // refreshed without another request.
                            OutboxUploadAttempt.Success(entry, 0, settlementPaidAmountForCacheRefresh = body.amount)
                        }
                    }
                }
                "PARTNER" -> {
                    val payload = gson.fromJson(entry.payloadJson, OfflinePartnerOutboxPayload::class.java)
                    val requestBody = payload?.request
                    // A partner created offline carries a negative local id; a zero or positive id
                    // is treated as an invalid payload.
                    if (payload == null || requestBody == null || payload.localPartnerId >= 0) {
                        OutboxUploadAttempt.Failure(entry, "Партньор: празен payload", "Празен partner payload")
                    } else {
                        val resp = api.createPartner(requestBody)
                        if (!resp.isSuccessful) {
                            val err = resp.errorBody()?.string().orEmpty()
                            OutboxUploadAttempt.Failure(entry, "Партньор: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                        } else {
                            val partner = resp.body()?.partner
                            // The API call succeeded, but a missing partner or a non-positive id
                            // is still a failure, because the remap needs a real server id.
                            if (partner == null || partner.id <= 0) {
                                OutboxUploadAttempt.Failure(entry, "Партньор: празен отговор", "Празен отговор при създаване на партньор")
                            } else {
                                // Pending outbox entries that still carry the negative local
                                // partner id are rewritten to the server id, so documents queued
                                // against the offline partner upload with the real one.
                                remapPartnerIdInPendingOutbox(payload.localPartnerId, partner.id)
                                OfflineMasterDataCache.replaceLocalPartner(context, payload.localPartnerId, partner)
                                OutboxUploadAttempt.Success(entry, 0)
                            }
                        }
                    }
                }
                "FAVORITE" -> {
                    val payload = gson.fromJson(entry.payloadJson, OfflineFavoriteOutboxPayload::class.java)
                    val requestBody = payload?.request
                    if (payload == null || requestBody == null || payload.action.isBlank()) {
                        OutboxUploadAttempt.Failure(entry, "Любими: празен payload", "Празен favorite payload")
                    } else {
                        // The action is matched case-insensitively. An unknown action fails the
                        // entry instead of being dropped.
                        when (payload.action.uppercase()) {
                            "ADD" -> {
                                val resp = api.addFavoriteItem(requestBody)
                                if (!resp.isSuccessful) {
                                    val err = resp.errorBody()?.string().orEmpty()
                                    OutboxUploadAttempt.Failure(entry, "Любими: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                                } else {
                                    OutboxUploadAttempt.Success(entry, 0)
                                }
                            }
                            "REMOVE" -> {
                                val resp = api.removeFavoriteItem(requestBody)
                                if (!resp.isSuccessful) {
                                    val err = resp.errorBody()?.string().orEmpty()
                                    OutboxUploadAttempt.Failure(entry, "Любими: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                                } else {
                                    OutboxUploadAttempt.Success(entry, 0)
                                }
                            }
                            else -> OutboxUploadAttempt.Failure(
                                entry,
                                "Любими: неизвестно действие ${payload.action}",
                                "Unknown favorite action: ${payload.action}"
                            )
                        }
                    }
                }
                else -> {
            // Any other kind is a document whose payload is a list of operations. The first item
            // decides the operation type and the source object.
            val itemsType = object : com.google.gson.reflect.TypeToken<List<CreateOperationDTO>>() {}.type
            val rawItems = gson.fromJson<List<CreateOperationDTO>>(entry.payloadJson, itemsType).orEmpty()
            // A null or empty list is rejected before any repair or API call.
            if (rawItems.isEmpty()) {
                OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: празен payload", "Празен payload")
            } else {
                val op0 = rawItems.firstOrNull()
                val opType = op0?.operationType
                // A zero or negative objectId counts as no source object.
                val sourceObjId = op0?.objectId?.takeIf { it > 0 }
                // Operation types 2 and 16 take the source store lots into account when repairing the payload.
                val needRepairSrc = (opType == 2 || opType == 16) && sourceObjId != null
                val srcObjLots = if (needRepairSrc) {
                    // needRepairSrc is only true when sourceObjId is non-null.
                    fetchStoreLotsFromServer(sourceObjId!!)
                } else {
                    null
                }
                // Server-catalog repair runs first. If it reports an error, the entry fails
                // without calling createOperation.
                val (itemsStrict, strictErr) = repairSaleGoodIdsFromServerCatalog(rawItems)
                if (strictErr != null) {
                    OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: $strictErr", strictErr)
                } else {
                    val items = repairSalePayloadFromLocalCatalog(itemsStrict, srcObjLots)
                    // The repaired list is written back to the outbox so a retry sends the same
                    // corrected payload. It is written only when a repair changed something: the
                    // local-catalog result first, otherwise the server-catalog result.
                    if (items != itemsStrict) {
                        dao.updateOutboxPayload(entry.id, gson.toJson(items))
                    } else if (itemsStrict != rawItems) {
                        dao.updateOutboxPayload(entry.id, gson.toJson(itemsStrict))
                    }
                    val resp = api.createOperation(items)
                    if (!resp.isSuccessful) {
                        // Reading the error body can throw here, so it falls back to an empty
                        // string and the error classification still runs.
                        val err = runCatching { resp.errorBody()?.string().orEmpty() }.getOrDefault("")
                        val cridDup = items.firstOrNull()?.clientOpId?.trim()
                        // The duplicate-number check applies only when the first item has a
                        // clientOpId and clientAcct is positive. Otherwise any HTTP error is a
                        // plain failure.
                        if (cridDup.isNullOrEmpty() || entry.clientAcct <= 0) {
                            OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                        } else if (OfflineSyncErrorMessage.isRequestedAcctAlreadyExistsError(err)) {
                            // Номерът може вече да е записан — не считаме това за отказ.
                            if (opType == 1 || opType == 42) {
                                pushPendingSalePriceUpdatesForDelivery(entry.clientAcct)
                            }
                            OutboxUploadAttempt.Success(entry, acctForCacheRefresh = entry.clientAcct)
                        } else {
                            OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                        }
                    } else {
                        val body = resp.body()?.string().orEmpty()
                        // The account for the cache refresh is read from "document_number", then
                        // "acct", then clientAcct. For example, a body of {"acct": 105} with
                        // clientAcct 100 gives 105. A malformed body or a non-numeric field falls
                        // back to clientAcct.
                        val acctCache = runCatching {
                            val json = gson.fromJson(body, JsonObject::class.java)
                            val fromDoc = json?.get("document_number")?.asInt
                                ?: json?.get("acct")?.asInt
                            fromDoc ?: entry.clientAcct
                        }.getOrElse { entry.clientAcct }
                        // The price updates are keyed by clientAcct, not by the account number the
                        // server returned.
                        if (opType == 1 || opType == 42) {
                            pushPendingSalePriceUpdatesForDelivery(entry.clientAcct)
                        }
                        OutboxUploadAttempt.Success(entry, acctForCacheRefresh = acctCache)
                    }
                }
            }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled sync stops the coroutine instead of being
            // recorded as a failed upload.
            throw e
        } catch (e: Exception) {
            // Interruptions classed as transient are reported separately from failures, with a
            // connection-lost message.
            if (OfflineSyncErrorMessage.isTransientSyncInterruption(e)) {
                OutboxUploadAttempt.TransientInterruption(
                    entry,
                    "Връзката с Мениджъра прекъсна (${e.message ?: "timeout/мрежа"})."
                )
            } else {
                // A null exception message becomes "Грешка".
                OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: ${e.message}", e.message ?: "Грешка")
            }
        }
    }

}
