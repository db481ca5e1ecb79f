/*
 * Keeps a point-of-sale device working without the server by holding unsent changes in a local
 * outbox table and sending them later in queue order. Enqueue methods take numbers from per-object
 * counters under a mutex, update the cached stock, and store each request as JSON; report, debt
 * and lookup methods read the same outbox together with master data held in
 * OfflineMasterDataCache. uploadPending sends entries one at a time, marks them SENT or ERROR, and
 * rewrites local partner ids and document numbers in later entries; it stops at the first failure.
 * downloadSyncPack and applyDownloadedPack then refresh master data, counters and sync metadata,
 * and offline number allocation is refused until such a download has been recorded. runFullSync
 * and runUploadOnly chain these steps, reconcile counters and write a sync log.
 */
package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.ApplicationLogInsertRequestDTO
import com.lanlavo.fastpos.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastpos.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastpos.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastpos.data.model.ExpiringLotReportRowDTO
import com.lanlavo.fastpos.data.model.ExpiringLotsReportDTO
import com.lanlavo.fastpos.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastpos.data.model.FiscalSourceReceiptDTO
import com.lanlavo.fastpos.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.LocalOpenDebt
import com.lanlavo.fastpos.data.model.MobileSyncAcctRangeDTO
import com.lanlavo.fastpos.data.model.MobileSyncLogRequestDTO
import com.lanlavo.fastpos.data.model.OfflineAcctCounterDTO
import com.lanlavo.fastpos.data.model.OfflineCreditNoteInvoiceOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineFavoriteOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineInvoiceOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.data.model.OfflinePartnerOutboxPayload
import com.lanlavo.fastpos.data.model.OfflinePriceRuleDTO
import com.lanlavo.fastpos.data.model.OfflineSyncPackDTO
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.PartnerItemMarkerDTO
import com.lanlavo.fastpos.data.model.RecapitulationReportDTO
import com.lanlavo.fastpos.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastpos.data.model.SettlementPaymentReportDTO
import com.lanlavo.fastpos.data.model.StockReportDTO
import com.lanlavo.fastpos.data.model.StockReportRowDTO
import com.lanlavo.fastpos.data.model.StoreDTO
import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO
import com.lanlavo.fastpos.data.model.UpdateSalePriceRequestDTO
import com.lanlavo.fastpos.data.model.isInvoiced
import com.lanlavo.fastpos.data.model.toPartnerItemMarkerMaps
import com.lanlavo.fastpos.data.network.MicroinvestApiService
import com.lanlavo.fastpos.data.network.RetrofitClient
import com.lanlavo.fastpos.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.ui.viewmodel.SettlementPaymentDirectionFilter
import com.lanlavo.fastpos.ui.viewmodel.SettlementPaymentMethodFilter
import com.lanlavo.fastpos.util.FiscalUnpAllocator
import com.lanlavo.fastpos.util.FiscalUnpLocalStore
import com.lanlavo.fastpos.util.OfflineConnectionMode
import com.lanlavo.fastpos.util.OperationDocumentTotals
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Response

/**
 * One instance per process comes from get() and is bound to the application context. The fields
 * below are shared by all callers: counter allocation is serialised by allocationMutex, while the
 * other methods take no lock of their own.
 */
class OfflineRepository private constructor(private val context: Context) {

    /**
     * Set to true by downloadSyncPack when the server answered 404 and the legacy step-by-step
     * download was used; reset to false at the start of every download.
     */
    private var lastDownloadUsedLegacyFallback: Boolean = false
    private val db = OfflineRoomDatabase.get(context)
    /**
     * Internal, so code elsewhere in the module that receives this repository can reach the outbox
     * and counter tables through it.
     */
    internal val dao: OfflineDao = db.offlineDao()
    /**
     * One Gson instance writes every outbox payload and parses it back, so payload classes have to
     * stay readable for JSON that is already queued.
     */
    private val gson = Gson()
    /**
     * Serialises allocateClientAcct, so two concurrent callers can't both read the same nextAcct
     * and hand out one document number twice.
     */
    private val allocationMutex = Mutex()

    /**
     * Read from RetrofitClient on each access instead of being kept in a field, so each call uses
     * whatever service RetrofitClient returns at that moment.
     */
    internal val api: MicroinvestApiService
        get() = RetrofitClient.getSyncApiService()

    suspend fun pendingCount(): Int = dao.pendingOutboxCount()

    /**
     * Pending entries are grouped by their kind string and the map becomes per-kind counts;
     * runUploadOnly shows these counts before the upload starts.
     */
    suspend fun pendingCountsByKind(): OfflinePendingCounts =
        OfflinePendingCounts.fromKindMap(
            dao.pendingCountsByKindRaw().associate { it.kind to it.count }
        )

    suspend fun outboxErrorCount(): Int = dao.outboxErrorCount()

    /**
     * Each ERROR row is turned into a display item by OfflineSyncErrorMessage, which gets the
     * shared Gson to read the payload.
     */
    suspend fun loadOutboxErrorItems(): List<OfflineSyncErrorItem> =
        dao.outboxErrors().map { OfflineSyncErrorMessage.toDisplayItem(it, gson) }

    /**
     * Hands the entry back to the DAO for another attempt; the next upload run sends it again if
     * the DAO returns it as pending.
     */
    suspend fun retryOutboxError(id: Long) {
        dao.retryOutboxEntry(id)
    }

    /**
     * Подтягивает счётчики с сервера, затем повторяет все записи очереди, вышедшие в ошибку.
     * @return пара (кол-во перепоставленных, синхронизация с сервером выполнена)
     */
    suspend fun repairAllNumberingErrors(userId: Int = 0): Pair<Int, Boolean> {
        // Counters are fetched first; if that fails, no entry is touched and the result is (0,
        // false).
        val synced = syncAllCountersFromServer(userId)
        if (!synced) return 0 to false
        val errors = dao.outboxErrors()
        var retried = 0
        // Every ERROR row is retried, not only numbering errors, so the returned count equals the
        // number of ERROR rows read.
        for (row in errors) {
            dao.retryOutboxEntry(row.id)
            retried++
        }
        return retried to true
    }

    /**
     * Разрешает синхронизацию офлайн-документов с пропусками в нумерации.
     * Повторяет записи очереди с ошибкой пропуска номера.
     * @return количество перепоставленных записей
     */
    suspend fun allowSyncWithNumberGaps(): Int {
        // The flag is stored before anything is retried, because uploadOutboxEntry reads it
        // through isAllowOfflineNumberGapsEnabled when it builds invoice and credit-note requests;
        // the retried entries therefore go out with gaps allowed.
        context.getSharedPreferences(PREF_OFFLINE_SYNC, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_ALLOW_NUMBER_GAPS, true)
            .apply()
        var retried = 0
        for (row in dao.outboxErrors()) {
            // An unknown kind string is treated as SALE, so the error check still runs instead of
            // throwing.
            val kind = runCatching { OfflineOutboxKind.valueOf(row.kind) }.getOrElse { OfflineOutboxKind.SALE }
            // Only entries whose stored error matches the invoice-gap pattern for their kind are
            // retried; other ERROR rows keep their state and are not counted.
            if (OfflineSyncErrorMessage.isInvoiceGapSyncError(row.lastError, kind)) {
                dao.retryOutboxEntry(row.id)
                retried++
            }
        }
        return retried
    }

    /**
     * False until allowSyncWithNumberGaps has stored the flag.
     */
    fun isAllowOfflineNumberGapsEnabled(): Boolean =
        offlineSyncPrefs().getBoolean(PREF_ALLOW_NUMBER_GAPS, false)

    private fun offlineSyncPrefs(): SharedPreferences =
        context.getSharedPreferences(PREF_OFFLINE_SYNC, Context.MODE_PRIVATE)

    /** Загружает счётчики документов с сервера и применяет их локально. */
    suspend fun syncAllCountersFromServer(userId: Int = 0): Boolean {
        // Both ids fall back to object_id and user_id stored in app_settings; if either is still
        // zero or less, the method returns false without making a request.
        val objectId = resolveSyncObjectId(0)
        val effectiveUserId = resolveSyncUserId(userId)
        if (objectId <= 0 || effectiveUserId <= 0) return false
        val response = api.getOfflineAcctCounters(objectId, effectiveUserId)
        // A non-2xx answer, an empty body, ok=false or an empty counter list all count as failure
        // and leave the local counters unchanged.
        if (!response.isSuccessful) return false
        val data = response.body() ?: return false
        if (!data.ok || data.acctCounters.isEmpty()) return false
        applyAlignedServerCounters(objectId, data.acctCounters, data.numberByObject)
        return true
    }

    suspend fun discardOutboxError(id: Long) {
        // A missing entry is ignored. After the entry is deleted, pending settlements naming the
        // same operation type and client number are removed too, because validateSettlementRequest
        // would reject them once their document can no longer be uploaded.
        val entry = dao.getOutboxEntry(id) ?: return
        dao.deleteOutboxEntry(id)
        deletePendingSettlementsForOperation(entry.operationType, entry.clientAcct)
    }

    // Удаляет из outbox расчёты в статусе PENDING/ERROR, в которых есть указанный документ.
    private suspend fun deletePendingSettlementsForOperation(operationType: Int, documentNumber: Int) {
        // Entries with no document number, such as settlements and invoices queued with clientAcct
        // 0, are skipped, so discarding them removes no settlements.
        if (operationType <= 0 || documentNumber <= 0) return
        val rows = dao.outboxByKinds(listOf("SETTLEMENT"))
            .filter { it.status == "PENDING" || it.status == "ERROR" }
        rows.forEach { entry ->
            val payload = gson.fromJson(entry.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@forEach
            val matches = payload.documents.any {
                it.operationType == operationType && it.documentNumber == documentNumber
            }
            // The whole settlement is deleted even when it also pays other documents.
            if (matches) dao.deleteOutboxEntry(entry.id)
        }
    }

    /**
     * Reads the delivery request rows cached with the last sync pack; a null partnerId counts as
     * 0, so asking for partner 0 returns the rows without a partner.
     */
    suspend fun deliveryRequestRowsForPartner(partnerId: Int): List<OperationDTO> =
        cachedOperationRows { it.deliveryRequestsJson }
            .filter { (it.partnerId ?: 0) == partnerId }

    suspend fun customerOrderRowsForPartner(partnerId: Int): List<OperationDTO> =
        cachedOperationRows { it.customerOrdersJson }
            .filter { (it.partnerId ?: 0) == partnerId }

    // Строки без partnerName/partnerCompany2 не находятся.
    suspend fun customerOrderRowsForTransfer(sourceObjectId: Int, targetObjectName: String): List<OperationDTO> {
        // A blank target name returns no rows rather than matching rows with blank partner fields.
        val t = targetObjectName.trim()
        if (t.isEmpty()) return emptyList()
        return cachedOperationRows { it.customerOrdersJson }
            .filter { (it.objectId ?: 0) == sourceObjectId && partnerCompanyMatches(it, t) }
    }

    /**
     * Both sides are trimmed and compared ignoring case; partnerName is tried first, then
     * partnerCompany2.
     */
    private fun partnerCompanyMatches(row: OperationDTO, company: String): Boolean {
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
        // No sync metadata means nothing has been downloaded yet, so the result is empty.
        val meta = dao.getSyncMeta() ?: return emptyList()
        val type = object : TypeToken<List<OperationDTO>>() {}.type
        // Gson returns null for an empty JSON string; orEmpty turns that into an empty list.
        return gson.fromJson<List<OperationDTO>>(jsonSelector(meta), type).orEmpty()
    }

    /** Заделя следващия offline ClientAcct за OperType/обект; изисква успешна синхронизация. */
    suspend fun allocateClientAcct(operationType: Int, objectId: Int): Int {
        // The sync check, counter seeding, the counter read, the pending maximum and both writes
        // all run inside the lock, so no other allocation can slip in between reading nextAcct and
        // advancing it.
        allocationMutex.withLock {
            // Throws when no full download has been recorded yet.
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
            // The number is the larger of the stored counter and one past the highest pending
            // number. Example: nextAcct 15 with pending entries up to 17 gives 18, and the counter
            // is set to 19.
            val acct = maxOf(counter.nextAcct, pendingMax + 1)
            // Both the database counter and the cached snapshot are moved forward, so
            // ensureAcctCounterExists and later syncs see the same next value.
            dao.updateAcctNext(operationType, objectId, acct + 1)
            updateAcctCountersSnapshotEntry(operationType, objectId, acct + 1)
            return acct
        }
    }

    /** Следващ брояч спрямо сървъра, чакащите записи и локалния брояч; null, ако няма от какво да се изчисли. */
    private fun computeAlignedNextAcct(serverNext: Int?, pendingMax: Int, localNext: Int?): Int? {
        // Example: server 20 with nothing pending gives 20; server 20 with pending numbers up to
        // 25 gives 26; no server value, pending 25 and local 22 gives 26; no server value and
        // nothing pending gives null.
        if (serverNext != null && pendingMax <= 0) {
            return serverNext
        }
        if (serverNext != null) {
            return maxOf(serverNext, pendingMax + 1)
        }
        if (pendingMax > 0 && localNext != null) {
            return maxOf(localNext, pendingMax + 1)
        }
        return null
    }

    /**
     * Scans the pending outbox for this operation type; non-positive numbers are ignored and an
     * empty result gives 0.
     */
    private suspend fun maxPendingAcctForOperation(operationType: Int): Int {
        return dao.pendingOutboxOrdered()
            .filter { it.operationType == operationType }
            .mapNotNull { it.clientAcct.takeIf { acct -> acct > 0 } }
            .maxOrNull()
            ?: 0
    }

    /**
     * Invoice and credit-note numbers share one sequence here, since collectPendingInvoiceNumbers
     * returns both kinds. Unparsable numbers are skipped and values above Int.MAX_VALUE are
     * clamped. Example: pending "0000000012" and "0000000009" give 12.
     */
    private suspend fun maxPendingInvoiceNumberValue(): Int =
        collectPendingInvoiceNumbers()
            .mapNotNull { invoiceNumberToLong(it) }
            .fold(0) { acc, value -> maxOf(acc, value.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) }

    private suspend fun requireSuccessfulSyncBeforeOfflineAllocation() {
        val meta = dao.getSyncMeta()
        // Metadata with a zero download time means no download was recorded; both that and missing
        // metadata stop allocation.
        if (meta == null || meta.lastDownloadAtEpochMs <= 0L) {
            throw IllegalStateException("Направете пълна синхронизация преди офлайн запис на документи.")
        }
    }

    private suspend fun ensureAcctCounterExists(oper: Int, objectId: Int) {
        // A non-positive object id skips seeding; allocation then fails when the counter read
        // returns null.
        if (objectId <= 0) return
        if (dao.getAcctCounter(oper, objectId) != null) return

        // Counters without an object id fall back to the object from the last sync.
        val activeObjectId = dao.getSyncMeta()?.objectId?.takeIf { it > 0 } ?: objectId
        // Seeds from the counter snapshot saved in OfflineMasterDataCache, so a counter missing
        // from the database can be rebuilt offline from the last saved snapshot.
        val seeded = OfflineMasterDataCache.readAcctCountersSnapshot(context)
            .mapNotNull { toAcctCounterEntity(it, activeObjectId) }
            .filter { it.operationType == oper && it.objectId == objectId }

        // When the snapshot has no entry for this type and object either, allocation stops with an
        // error asking for a sync.
        if (seeded.isEmpty()) {
            error("Липсва брояч за OperType=$oper. Направете синхронизация.")
        }
        dao.upsertAcctCounters(seeded)
    }

    private fun toAcctCounterEntity(dto: OfflineAcctCounterDTO, defaultObjectId: Int): OfflineAcctCounterEntity? {
        val operationType = dto.operationType
        // Counters without a positive operation type, or without a usable object id after the
        // fallback, are dropped.
        if (operationType <= 0) return null
        val objectId = dto.objectId?.takeIf { it > 0 } ?: defaultObjectId
        if (objectId <= 0) return null
        // A missing or non-positive nextAcct is derived from maxAcct. Example: maxAcct 41 gives
        // 42; maxAcct -5 gives 1.
        val nextAcct = dto.nextAcct?.takeIf { it > 0 } ?: (dto.maxAcct + 1).coerceAtLeast(1)
        return OfflineAcctCounterEntity(operationType = operationType, objectId = objectId, nextAcct = nextAcct)
    }

    /**
     * The seven operation types that need a counter for the active object after a sync; 101 is the
     * type allocateNextInvoiceNumber draws invoice numbers from.
     */
    private fun requiredOfflineAcctOperTypes(): IntArray =
        intArrayOf(1, 2, 16, 27, 34, 42, 101)

    /**
     * Returns the required types that have no counter with the given object id, in the order of
     * requiredOfflineAcctOperTypes.
     */
    private fun missingRequiredAcctOperTypes(entities: List<OfflineAcctCounterEntity>, activeObjectId: Int): List<Int> {
        val available = entities
            .asSequence()
            .filter { it.objectId == activeObjectId }
            .map { it.operationType }
            .toSet()
        return requiredOfflineAcctOperTypes().filterNot { it in available }
    }

    private suspend fun resolveCompleteAcctCountersForObject(objectId: Int, fromPack: List<OfflineAcctCounterEntity>): List<OfflineAcctCounterEntity> {
        if (objectId <= 0) error("Невалиден обект след синхронизация.")

        // Pack counters for other objects are dropped first.
        var counters = fromPack.filter { it.objectId == objectId }
        var missing = missingRequiredAcctOperTypes(counters, objectId)
        if (missing.isNotEmpty()) {
            // Missing types are filled from counters computed through the API; only types still
            // missing are taken, so a counter from the pack wins over a computed one.
            val fallbackEntities = computeAcctCountersFallback(objectId)
                .mapNotNull { toAcctCounterEntity(it, objectId) }
                .filter { it.objectId == objectId && it.operationType in missing }
            counters = counters + fallbackEntities
            missing = missingRequiredAcctOperTypes(counters, objectId)
        }
        // A type missing from both sources aborts the sync with an error that lists the types.
        if (missing.isNotEmpty()) {
            error("Синхронизацията е неуспешна: липсват броячи за OperType=${missing.joinToString(",")}.")
        }
        return counters
    }

    /**
     * Checks the database after the counters were written, whereas
     * resolveCompleteAcctCountersForObject checks the lists before writing.
     */
    private suspend fun requireOfflineCountersReady(objectId: Int) {
        if (objectId <= 0) error("Невалиден обект след синхронизация.")
        val missing = requiredOfflineAcctOperTypes().filter { oper ->
            dao.getAcctCounter(oper, objectId) == null
        }
        if (missing.isNotEmpty()) {
            error("Синхронизацията е неуспешна: липсват броячи за OperType=${missing.joinToString(",")}.")
        }
    }


     suspend fun enqueueOperationDocument(kind: OfflineOutboxKind, operationType: Int, objectId: Int, rows: List<CreateOperationDTO>): Int {
        // Operation type 19 is refused offline with an error, before any number is allocated.
        if (operationType == 19) error("Заявката за трансфер се записва само онлайн в Мениджъра.")
        // The number is allocated before the stock cache is touched, so a failed allocation leaves
        // stock unchanged.
        val acctNo = allocateClientAcct(operationType, objectId)

        // Only the first row carries the document number.
        val rowsWithAcct = rows.mapIndexed { idx, r ->
            if (idx == 0) {
                r.copy(requestedAcct = acctNo)
            } else {
                r
            }
        }

        // Cached stock and lots change at once, so later offline screens see the new quantities;
        // reapplyPendingOutboxStockToCache repeats this after a download replaces the cache.
        applyLocalStockAfterOperation(rowsWithAcct)

        // clientAcct holds the same number as the first row; report, debt and settlement lookups
        // find the document through it.
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = kind.name,
                operationType = operationType,
                clientAcct = acctNo,
                payloadJson = gson.toJson(rowsWithAcct)
            )
        )


        return acctNo
    }

    /**
     * Settlements carry no operation type or number of their own; the documents they pay are
     * listed inside the payload, and remapPendingSettlementsForOperation rewrites those numbers
     * after upload.
     */
    suspend fun enqueueSettlement(request: SettlePaymentsRequestDTO) {
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "SETTLEMENT",
                operationType = 0,
                clientAcct = 0,
                payloadJson = gson.toJson(request)
            )
        )
    }

    suspend fun enqueueFiscalEcrReceipt(request: RecordEcrReceiptRequestDTO) {
        // The receipt is cached first, so localFiscalSourceReceipt can find it without parsing
        // outbox payloads.
        OfflineFiscalSourceReceiptCache.saveFromEcrRecord(context, request)
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "FISCAL_ECR",
                operationType = request.operationType,
                clientAcct = request.documentNumber,
                payloadJson = gson.toJson(request)
            )
        )
    }

    /**
     * Recibo fiscal de origen local: primero la caché, luego el outbox FISCAL_ECR en BD.
     */
    suspend fun localFiscalSourceReceipt(
        operationType: Int,
        documentNumber: Int
    ): FiscalSourceReceiptDTO? {
        // A non-positive document number never matches.
        if (documentNumber <= 0) return null
        OfflineFiscalSourceReceiptCache.read(context, operationType, documentNumber)?.let {
            return it
        }
        // For receipts not in the cache, the first FISCAL_ECR entry with the same number, a
        // compatible operation type and a positive receiptId is used, whatever its status.
        val rows = dao.outboxByKinds(listOf("FISCAL_ECR"))
        for (row in rows) {
            // Payloads that fail to parse are skipped instead of ending the search.
            val parsed = runCatching {
                gson.fromJson(row.payloadJson, RecordEcrReceiptRequestDTO::class.java)
            }.getOrNull() ?: continue
            if (parsed.documentNumber != documentNumber) continue
            if (!OfflineFiscalSourceReceiptCache.saleOperationTypesCompatible(
                    parsed.operationType,
                    operationType
                )
            ) {
                continue
            }
            if (parsed.receiptId <= 0L) continue
            val source = OfflineFiscalSourceReceiptCache.fiscalSourceFromEcrRecord(parsed)
            // A hit is written back to the cache, so the next lookup skips the outbox scan.
            OfflineFiscalSourceReceiptCache.save(context, source)
            return source
        }
        return null
    }

    suspend fun enqueueDeliveryInvoice(request: CreateDeliveryInvoiceReceiptRequestDTO) {
        // The first delivery's document number becomes clientAcct, or 0 when the request lists no
        // deliveries.
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "DELIVERY_INVOICE",
                operationType = 1,
                clientAcct = request.deliveries.firstOrNull()?.documentNumber ?: 0,
                payloadJson = gson.toJson(request)
            )
        )
    }

    suspend fun enqueueInvoice(request: CreateInvoiceRequestDTO): String {
        // If any listed sale already has a number in an INVOICE entry still in the table, that
        // number is returned and nothing is allocated or queued, so repeating the request doesn't
        // use up a second number.
        for (sale in request.sales) {
            findPendingSaleInvoiceNumber(sale.operationType, sale.documentNumber)?.let {
                return it
            }
        }
        // Takes the next number from the operation type 101 counter of the object and pads it to
        // ten digits.
        val nextNumber = allocateNextInvoiceNumber(request.objectId)
        val payload = OfflineInvoiceOutboxPayload(request, nextNumber)
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "INVOICE",
                operationType = 0,
                clientAcct = 0,
                payloadJson = gson.toJson(payload)
            )
        )
        return nextNumber
    }

    suspend fun findPendingCreditNoteInvoiceNumber(creditNoteDocumentNumber: Int): String? {
        if (creditNoteDocumentNumber <= 0) return null
        val rows = dao.outboxByKinds(listOf("CREDIT_NOTE_INVOICE"))
            .filter { it.status != "SENT" }
        for (row in rows) {
            if (row.clientAcct == creditNoteDocumentNumber) {
                val payload = gson.fromJson(
                    row.payloadJson,
                    OfflineCreditNoteInvoiceOutboxPayload::class.java
                ) ?: continue
                // A blank stored number is skipped and the search continues with the next entry.
                if (payload.creditNoteNumber.trim().isNotEmpty()) {
                    return payload.creditNoteNumber.trim()
                }
            }
        }
        return null
    }

    suspend fun enqueueCreditNoteInvoice(request: CreateCreditNoteRequestDTO): String {
        val creditNoteDocumentNumber = request.creditNote.documentNumber
        // An unsent credit-note invoice for the same document returns its number, and nothing new
        // is queued.
        findPendingCreditNoteInvoiceNumber(creditNoteDocumentNumber)?.let { return it }
        val nextNumber = allocateCreditNoteInvoiceNumber(
            request.objectId,
            request.relatedInvoiceNumber
        )
        val payload = OfflineCreditNoteInvoiceOutboxPayload(request, nextNumber)
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "CREDIT_NOTE_INVOICE",
                operationType = 0,
                clientAcct = request.creditNote.documentNumber,
                payloadJson = gson.toJson(payload)
            )
        )
        return nextNumber
    }

    suspend fun enqueueLocalPartner(request: CreatePartnerRequestDTO): PartnerDTO {
        // Duplicates are looked for among cached partners and unsent PARTNER entries; a match
        // throws with a message naming the field that matched.
        findDuplicateCachedPartner(request)?.let { existing ->
            throw IllegalStateException(formatDuplicatePartnerMessage(existing, request))
        }
        val cached = OfflineMasterDataCache.readPartners(context)
        // Local partners get negative ids, one below the lowest local id so far.
        val localId = (cached.filter { it.id < 0 }.minOfOrNull { it.id } ?: 0) - 1
        // Example: if the lowest local id is -3, this partner gets -4 and code "L4". With
        // no local partners yet, it gets -1.
        val local = PartnerDTO(
            id = localId,
            company = request.company.trim(),
            city = request.city?.trim()?.ifEmpty { null },
            phone = request.phone?.trim()?.ifEmpty { null },
            groupId = request.groupId.takeIf { it > 0 },
            code = "L${-localId}",
            bulstat = request.bulstat?.trim()?.ifEmpty { null },
            address = request.address?.trim()?.ifEmpty { null },
            taxNo = request.taxNo?.trim()?.ifEmpty { null },
            mol = request.mol?.trim()?.ifEmpty { null }
        )
        // The payload keeps the local id, so the upload can replace it with the server id in other
        // queued payloads and in the partner cache.
        val payload = OfflinePartnerOutboxPayload(localPartnerId = localId, request = request)
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "PARTNER",
                operationType = 0,
                clientAcct = localId,
                payloadJson = gson.toJson(payload)
            )
        )
        // The partner is added to the cache only after the outbox insert.
        OfflineMasterDataCache.appendPartner(context, local)
        return local
    }

    /**
     * Returns the stored marker snapshot for a partner, or null when none is stored.
     */
    fun loadLocalPartnerItemMarkers(partnerId: Int): OfflinePartnerMarkersCache.Snapshot? =
        OfflinePartnerMarkersCache.read(context, partnerId)

    /**
     * Server rows are merged with unsent favorite changes before they are stored.
     */
    suspend fun savePartnerItemMarkersFromApi(partnerId: Int, rows: List<PartnerItemMarkerDTO>) {
        savePartnerItemMarkersMerged(partnerId, rows)
    }

    /** API списъка + непреведени FAVORITE outbox промени. */
    suspend fun savePartnerItemMarkersMerged(partnerId: Int, rows: List<PartnerItemMarkerDTO>) {
        // Non-positive partner ids, such as those of local partners, are not stored.
        if (partnerId <= 0) return
        val merged = mergeServerMarkersWithPendingFavorites(partnerId, rows)
        OfflinePartnerMarkersCache.saveSnapshot(context, partnerId, merged)
    }

    private suspend fun mergeServerMarkersWithPendingFavorites(
        partnerId: Int,
        serverRows: List<PartnerItemMarkerDTO>
    ): OfflinePartnerMarkersCache.Snapshot {
        // Server rows are split into colour and discount maps keyed by good id; pending FAVORITE
        // entries are then replayed in queue order over copies of those maps.
        val (colours, dis) = serverRows.toPartnerItemMarkerMaps()
        val mutDis = dis.toMutableMap()
        val mutColours = colours.toMutableMap()
        for (payload in pendingFavoritePayloadsForPartner(partnerId)) {
            val goodId = payload.request.goodId
            if (goodId <= 0) continue
            when (payload.action.uppercase()) {
                "ADD" -> {
                    // ADD sets colour 71 with discount 0 unless the good already has colour 72,
                    // which is left alone. Example: a good without a marker gets 71.
                    if (mutColours[goodId] != 72) {
                        mutColours[goodId] = 71
                        mutDis[goodId] = 0.0
                    }
                }
                "REMOVE" -> {
                    // REMOVE clears only a marker set to 71; other colours stay.
                    if (mutColours[goodId] == 71) {
                        mutColours.remove(goodId)
                        mutDis.remove(goodId)
                    }
                }
            }
        }
        return OfflinePartnerMarkersCache.Snapshot(mutColours, mutDis)
    }

    private suspend fun pendingFavoritePayloadsForPartner(partnerId: Int): List<OfflineFavoriteOutboxPayload> {
        // Both PENDING and ERROR entries count, since neither has reached the server.
        return dao.outboxByKinds(listOf("FAVORITE"))
            .asSequence()
            .filter { it.status == "PENDING" || it.status == "ERROR" }
            .sortedBy { it.id }
            .mapNotNull { entry ->
                gson.fromJson(entry.payloadJson, OfflineFavoriteOutboxPayload::class.java)
            }
            .filter { it.request.partnerId == partnerId }
            .toList()
    }

    private suspend fun pendingFavoritePartnerIds(): Set<Int> =
        dao.outboxByKinds(listOf("FAVORITE"))
            .asSequence()
            .filter { it.status == "PENDING" || it.status == "ERROR" }
            .mapNotNull { entry ->
                gson.fromJson(entry.payloadJson, OfflineFavoriteOutboxPayload::class.java)?.request?.partnerId
            }
            .filter { it > 0 }
            .toSet()

    suspend fun refreshPartnerItemMarkersAfterSync(
        pack: OfflineSyncPackDTO,
        onProgress: (String) -> Unit,
    ) {
        // An ordered set joins partners that already have cached markers, partners in the pack's
        // open debts and partners with unsent favorite changes; each id appears once.
        val partnerIds = linkedSetOf<Int>()
        partnerIds += OfflinePartnerMarkersCache.cachedPartnerIds(context)
        partnerIds += pack.openDebts.map { it.partnerId }.filter { it > 0 }
        partnerIds += pendingFavoritePartnerIds()
        if (partnerIds.isEmpty()) return

        val total = partnerIds.size
        var processed = 0
        coroutineScope {
            refreshPartnerMarkers(
                partnerIds = partnerIds,
                onPartnerDone = {
                    processed++
                    onProgress("Обновление: $processed/$total")
                },
            )
        }
    }

    // Refreshes the partners' markers in parallel; a partner that fails keeps its stored markers.
    private suspend fun refreshPartnerMarkers(partnerIds: Collection<Int>, onPartnerDone: () -> Unit) {
        // The children run concurrently on the IO dispatcher, so the done callback and the counter
        // it updates are guarded by this mutex.
        val doneLock = Mutex()
        coroutineScope {
            partnerIds.map { partnerId ->
                async(Dispatchers.IO) {
                    refreshPartnerItemMarker(partnerId)
                    doneLock.withLock { onPartnerDone() }
                }
            }.awaitAll()
        }
    }

    internal suspend fun refreshPartnerItemMarker(partnerId: Int): Result<Unit> =
        PartnerMarkersRefresh(this, partnerId)()

    suspend fun refreshPartnerItemMarkersForPartners(partnerIds: Collection<Int>) {
        // Non-positive ids and duplicates are removed; if none remain, nothing is requested.
        val normalized = partnerIds.filter { it > 0 }.distinct()
        if (normalized.isEmpty()) return
        coroutineScope {
            refreshPartnerMarkers(
                partnerIds = normalized,
                onPartnerDone = {},
            )
        }
    }

    suspend fun toggleLocalFavoriteItem(
        request: FavoriteItemRequestDTO,
        add: Boolean,
    ): OfflinePartnerMarkersCache.Snapshot {
        // The cache changes first, so the screen shows the new state at once; the change is then
        // queued for upload.
        val snapshot = OfflinePartnerMarkersCache.toggleFavorite(
            context,
            partnerId = request.partnerId,
            goodId = request.goodId,
            add = add,
        )
        enqueueFavoriteOutbox(request, add)
        return snapshot
    }

    // A pending entry with the opposite action cancels out; a pending entry with the same action is kept as is.
    private suspend fun enqueueFavoriteOutbox(request: FavoriteItemRequestDTO, add: Boolean) {
        val opposite = if (add) "REMOVE" else "ADD"
        val action = if (add) "ADD" else "REMOVE"

        val pending = dao.outboxByKinds(listOf("FAVORITE"))
            .filter { it.status == "PENDING" || it.status == "ERROR" }
        // Only the first pending entry for the same partner and good decides. Example: a queued
        // ADD followed by REMOVE deletes the ADD and queues nothing; a second ADD queues nothing
        // either.
        for (entry in pending) {
            val payload: OfflineFavoriteOutboxPayload? =
                gson.fromJson(entry.payloadJson, OfflineFavoriteOutboxPayload::class.java)
            if (payload == null ||
                payload.request.partnerId != request.partnerId ||
                payload.request.goodId != request.goodId
            ) {
                continue
            }
            if (payload.action == opposite) {
                dao.deleteOutboxEntry(entry.id)
                return
            }
            if (payload.action == action) return
        }

        // clientAcct holds the good id for favorite entries.
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "FAVORITE",
                operationType = 71,
                clientAcct = request.goodId,
                payloadJson = gson.toJson(OfflineFavoriteOutboxPayload(action, request)),
            ),
        )
    }

    /**
     * Example: an allocated 12 becomes "0000000012".
     */
    suspend fun allocateNextInvoiceNumber(objectId: Int): String =
        formatInvoiceNumber(allocateClientAcct(101, objectId))

    /**
     * Credit-note invoices draw from the same counter as invoices.
     */
    suspend fun allocateCreditNoteInvoiceNumber(objectId: Int, relatedInvoiceNumber: String): String =
        allocateNextInvoiceNumber(objectId)

    private suspend fun advanceAcctCounterAfterServerAcct(
        operationType: Int,
        posId: Int,
        serverAcct: Int,
    ) {
        // Non-positive inputs are ignored.
        if (posId <= 0 || operationType <= 0 || serverAcct <= 0) return
        ensureAcctCounterExists(operationType, posId)
        val counter = dao.getAcctCounter(operationType, posId) ?: return
        // The counter only moves forward. Example: server number 30 with local next 25 sets next
        // to 31; with local next 40 nothing changes.
        val updatedNext = maxOf(counter.nextAcct, serverAcct + 1)
        if (updatedNext > counter.nextAcct) {
            dao.updateAcctNext(operationType, posId, updatedNext)
            updateAcctCountersSnapshotEntry(operationType, posId, updatedNext)
        }
    }

    private fun updateAcctCountersSnapshotEntry(operationType: Int, posId: Int, nextAcct: Int) {
        // The numbering flag is read back and passed on unchanged, so rewriting the snapshot
        // doesn't alter it.
        val opsByPos = OfflineMasterDataCache.readNumberByObject(context)
        val list = OfflineMasterDataCache.readAcctCountersSnapshot(context).toMutableList()
        // Takes the first snapshot entry for this type that belongs to the object or has no object
        // yet; an entry without an object is given this one.
        val index = list.indexOfFirst {
            it.operationType == operationType && (it.objectId == posId || it.objectId <= 0)
        }
        // maxAcct is one below nextAcct and never negative, and both fields are only raised.
        // Example: next 19 gives maxAcct 18; an old next of 25 stays 25.
        val dtoMax = maxOf(0, nextAcct - 1)
        if (index >= 0) {
            val old = list[index]
            list[index] = old.copy(
                objectId = if (old.objectId > 0) old.objectId else posId,
                maxAcct = maxOf(old.maxAcct, dtoMax),
                nextAcct = maxOf(old.nextAcct, nextAcct),
            )
        } else {
            list += OfflineAcctCounterDTO(
                operationType = operationType,
                objectId = posId,
                maxAcct = dtoMax,
                nextAcct = nextAcct,
            )
        }
        OfflineMasterDataCache.saveAcctCountersSnapshot(context, list, opsByPos)
    }

    // Prefers the stored sync object, then the first operation in the payload, then the default sync object.
    private suspend fun resolveObjectIdForOutboxEntry(entry: OfflineOutboxEntity): Int {
        val meta = dao.getSyncMeta()
        if (meta != null && meta.objectId > 0) return meta.objectId
        // Payloads that are not operation lists fail to parse and are treated as having no object.
        val ops = runCatching { gson.fromJson<List<CreateOperationDTO>>(entry.payloadJson, object : TypeToken<List<CreateOperationDTO>>() {}.type) }.getOrNull().orEmpty()
        val fromPayload = ops.firstOrNull()?.objectId?.takeIf { id -> id > 0 }
        if (fromPayload != null) return fromPayload
        return resolveSyncObjectId(0)
    }

    /**
     * Maps the four operation kinds to counter operation types; other kinds have no counter.
     */
    private fun OfflineOutboxKind.toCounterOperationType(): Int? = when (this) {
        OfflineOutboxKind.SALE -> 2
        OfflineOutboxKind.DELIVERY -> 1
        OfflineOutboxKind.STORNO -> 34
        OfflineOutboxKind.CREDIT -> 27
        else -> null
    }

    private suspend fun reconcileAcctCountersAfterUpload(sessionStats: OfflineUploadSessionStats) {
        // The object comes from app_settings, not from the entries; with none stored nothing is
        // reconciled.
        val objectId = resolveSyncObjectId(0)
        if (objectId <= 0) return
        sessionStats.opAcctRanges.forEach { (operationType, range) ->
            if (operationType > 0) {
                // Only the highest number per operation type is used, since advancing is
                // forward-only.
                advanceAcctCounterAfterServerAcct(operationType, objectId, range.last)
            }
        }
    }

    /**
     * Same request and alignment as syncAllCountersFromServer, but with explicit ids and no result
     * value; any failure returns silently.
     */
    internal suspend fun refreshAcctCountersFromServer(objectId: Int, userId: Int) {
        val response = api.getOfflineAcctCounters(objectId = objectId, userId = userId)
        if (!response.isSuccessful) return
        val body = response.body() ?: return
        if (!body.ok || body.acctCounters.isEmpty()) return
        applyAlignedServerCounters(objectId, body.acctCounters, body.numberByObject)
    }

    suspend fun lookupInvoiceNumberForSale(
        operationType: Int,
        documentNumber: Int,
    ): String? {
        // Non-positive numbers never have an invoice.
        if (documentNumber <= 0) return null
        val keys = saleInvoiceKeys()
        // Falls back to the keys stored under operation types 2 and 16.
        return keys[operationType to documentNumber]
            ?: keys[2 to documentNumber]
            ?: keys[16 to documentNumber]
    }

    // Stores each server counter after aligning it with pending local numbers and the
    // locally stored counter, then caches the applied counters as a snapshot.
    private suspend fun applyAlignedServerCounters(
        objectId: Int,
        counters: List<OfflineAcctCounterDTO>,
        numberByObject: Boolean
    ) {
        // Each incoming counter is aligned and stored on its own; a counter that can't become an
        // entity is left out of the snapshot too.
        val applied = counters.mapNotNull { dto ->
            val incoming = toAcctCounterEntity(dto, defaultObjectId = objectId) ?: return@mapNotNull null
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
            val finalNext = limitedNextAcct ?: incoming.nextAcct
            val updates = incoming.copy(nextAcct = finalNext)
            dao.upsertAcctCounters(listOf(updates))
            // The snapshot entry records the applied next value and raises maxAcct to at least one
            // below it. Example: maxAcct 10 with final next 26 stores maxAcct 25.
            dto.copy(
                objectId = updates.objectId,
                maxAcct = max(dto.maxAcct, finalNext - 1),
                nextAcct = finalNext
            )
        }
        // An empty result leaves the previous snapshot in place.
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
        // Example: "0000000012" gives 12; "0000000000" trims to empty, so the untrimmed text is
        // parsed and gives 0; "12A" gives null.
        return clean.trimStart('0').toLongOrNull() ?: clean.toLongOrNull()
    }

    private fun formatInvoiceNumber(value: Long): String {
        // Values below 1 become 1, and longer numbers are not cut. Example: 0 gives "0000000001".
        return max(value, 1L).toString().padStart(10, '0')
    }

    private fun formatInvoiceNumber(value: Int): String {
        return formatInvoiceNumber(value.toLong())
    }

    suspend fun loadLocalOpenDebts(partnerId: Int, objectId: Int): List<LocalOpenDebt> {
        if (partnerId <= 0) return emptyList()
        // Settled amounts are subtracted from both master and outbox debts, and an outbox document
        // replaces the master row with the same type and number.
        val settled = settledAmountByDoc()
        val outboxDebts = buildOutboxOpenDebts(partnerId, objectId, settled)
        val outboxKeys = outboxDebts.map { it.operationType to it.documentNumber }.toSet()

        val fromMaster = OfflineMasterDataCache.readOpenDebts(context)
            .asSequence()
            .filter { it.partnerId == partnerId }
            .mapNotNull { master ->
                val key = master.operationType to master.documentNumber
                // Documents present in the outbox are taken from there, so a master row with the
                // same key is skipped.
                if (key in outboxKeys) return@mapNotNull null
                val local = (master.openAmount - (settled[key] ?: 0.0))
                // Rows left within 0.01 of zero are dropped; negative amounts are kept. Example:
                // master 100 with 99.995 settled leaves 0.005 and is dropped.
                if (abs(local) <= OPEN_DEBT_EPSILON) null else master.copy(openAmount = local)
            }
            .associateBy { it.operationType to it.documentNumber }
            .toMutableMap()

        outboxDebts.forEach { debt ->
            fromMaster[debt.operationType to debt.documentNumber] = debt
        }

        // Sorted by date text, then by document number.
        return fromMaster.values.sortedWith(
            compareBy<LocalOpenDebt> { it.date }.thenBy { it.documentNumber }
        )
    }

    /**
     * Narx qoidalari uchun: shu Kontragent/Obyekt bo'yicha muddati o'tgan
     * lokal ochiq qoldiqlarning yig'indisi.
     */
    suspend fun unpaidDocumentsSumForPriceRules(partnerId: Int, objectId: Int): Double {
        if (partnerId <= 0) return 0.0
        // A debt is overdue only when its date is strictly before today's date on the device.
        val today = LocalDate.now()
        val debts = loadLocalOpenDebts(partnerId, objectId.coerceAtLeast(0))
        val sum = debts
            .asSequence()
            .filter { it.operationType == 2 || it.operationType == 26 || it.operationType == 16 }
            .filter { it.openAmount > OPEN_DEBT_EPSILON }
            .filter { parseOpenDebtDate(it.date)?.isBefore(today) == true }
            .sumOf { it.openAmount }
        return sum.coerceAtLeast(0.0)
    }

    private fun parseOpenDebtDate(raw: String?): LocalDate? {
        // The first ten characters are parsed as ISO yyyy-MM-dd, then as dd.MM.yyyy; shorter or
        // unparsable text gives null, which keeps the debt out of the sum.
        val s = raw?.trim()?.take(10).orEmpty()
        if (s.length < 10) return null
        return runCatching { LocalDate.parse(s) }.getOrNull()
            ?: runCatching {
                LocalDate.parse(s, DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            }.getOrNull()
    }

    /** Lokal bazada (master qarz + navbatdagi yuborilmagan hujjatlar) qarzi borlar. */
    suspend fun partnerIdsWithLocalOpenDebt(objectId: Int): Set<Int> {
        val settled = settledAmountByDoc()
        val ids = mutableSetOf<Int>()
        // Master debts are not filtered by object; only outbox documents are.
        OfflineMasterDataCache.readOpenDebts(context).forEach { master ->
            if (master.partnerId <= 0) return@forEach
            val local = master.openAmount - (settled[master.operationType to master.documentNumber] ?: 0.0)
            if (abs(local) > OPEN_DEBT_EPSILON) ids.add(master.partnerId)
        }
        listOf(
            OfflineOutboxKind.SALE,
            OfflineOutboxKind.DELIVERY,
            OfflineOutboxKind.STORNO,
            OfflineOutboxKind.CREDIT,
        ).forEach { kind ->
            dao.outboxByKinds(listOf(kind.name))
                .filter { it.status != "SENT" }
                .forEach { entity ->
                    val rows = parseOperationRows(entity.payloadJson)
                    if (rows.isNullOrEmpty()) return@forEach
                    val r0 = rows.first()
                    val partnerId = r0.partnerId ?: 0
                    if (partnerId <= 0 || (objectId > 0 && r0.objectId != objectId)) return@forEach
                    // The document number is clientAcct when positive, else the first row's
                    // requestedAcct; an entry with neither is skipped.
                    val docNo = entity.clientAcct.takeIf { it > 0 } ?: r0.requestedAcct ?: return@forEach
                    val opType = entity.operationType.takeIf { it > 0 } ?: r0.operationType
                    val docTotal = documentTotalFromRows(rows)
                    val settledAmt = settled[opType to docNo] ?: 0.0
                    // Unlike the master loop, a document counts when total and settled amounts
                    // differ by more than 0.01 in either direction.
                    if (abs(docTotal - settledAmt) > OPEN_DEBT_EPSILON) {
                        ids.add(partnerId)
                    }
                }
        }
        return ids
    }

    /**
     * Открытые долги по документам из outbox (не SENT) для контрагента: сумма документа минус уже
     * проведённые оплаты из [settled]. Для типов 1, 2, 26, 42 долг положительный, для остальных — отрицательный.
     */
    private suspend fun buildOutboxOpenDebts(
        partnerId: Int,
        objectId: Int,
        settled: Map<Pair<Int, Int>, Double>,
    ): List<LocalOpenDebt> {
        val out = mutableListOf<LocalOpenDebt>()
        for (kind in listOf(
            OfflineOutboxKind.SALE,
            OfflineOutboxKind.DELIVERY,
            OfflineOutboxKind.STORNO,
            OfflineOutboxKind.CREDIT,
        )) {
            for (row in dao.outboxByKinds(listOf(kind.name))) {
                if (row.status == "SENT") continue
                val rows = parseOperationRows(row.payloadJson)
                if (rows.isNullOrEmpty()) continue
                val first = rows.first()
                if ((first.partnerId ?: 0) != partnerId) continue
                if (objectId > 0 && first.objectId != objectId) continue
                // The document number is clientAcct when positive, else the first row's
                // requestedAcct; the operation type comes from the entry, else from the first row.
                val docNum = row.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: continue
                val opType = row.operationType.takeIf { it > 0 } ?: first.operationType
                val total = documentTotalFromRows(rows)
                val settledKey = Pair(opType, docNum)
                val paidSum = settled[settledKey] ?: 0.0
                val rest = total - paidSum
                // Fully or over-settled documents are skipped; the test uses the unsigned rest,
                // before the sign for the operation type is applied.
                if (rest <= OPEN_DEBT_EPSILON) continue
                // The debt date is the first ten characters of the first row's date.
                val date = first.date.take(10)
                when (opType) {
                    1, 2, 26, 42 ->
                        out.add(
                            LocalOpenDebt(
                                partnerId = first.partnerId ?: partnerId,
                                operationType = opType,
                                documentNumber = docNum,
                                openAmount = rest,
                                date = date,
                            ),
                        )
                    else ->
                        out.add(
                            LocalOpenDebt(
                                partnerId = first.partnerId ?: partnerId,
                                operationType = opType,
                                documentNumber = docNum,
                                openAmount = -rest,
                                date = date,
                            ),
                        )
                }
            }
        }
        return out
    }

    /** Пробивки, которых ещё нет в ответе сервера (outbox не SENT). */
    suspend fun localUninvoicedSales(partnerId: Int, objectId: Int, apiKind: String): List<UninvoicedSaleDTO> {
        if (partnerId <= 0) return emptyList()
        // apiKind "deliveries" switches both the invoice lookup and the outbox kind to deliveries;
        // any other value means sales.
        val invoicedKeys =
            if (apiKind == "deliveries") deliveryInvoiceKeys() else saleInvoiceKeys()
        val kinds =
            if (apiKind == "deliveries") {
                listOf(OfflineOutboxKind.DELIVERY)
            } else {
                listOf(OfflineOutboxKind.SALE)
            }
        val locById = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        // The user name from app_settings, with blank treated as null, labels every returned row.
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val userName = prefs.getString("user_name", null)?.trim()?.takeIf { it.isNotEmpty() }
        val payTypeByDoc = settlementPaymentTypeByDoc()
        val out = mutableListOf<UninvoicedSaleDTO>()
        for (kind in kinds) {
            for (row in dao.outboxByKinds(listOf(kind.name))) {
                if (row.status == "SENT") continue
                val rows = parseOperationRows(row.payloadJson)
                if (rows.isNullOrEmpty()) continue
                val first = rows.first()
                if ((first.partnerId ?: 0) != partnerId) continue
                if (objectId > 0 && first.objectId != objectId) continue
                val docNum = row.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: continue
                val opType = row.operationType.takeIf { it > 0 } ?: first.operationType
                val key = Pair(opType, docNum)
                // Documents already named in an invoice or delivery-invoice entry are left out.
                if (invoicedKeys.containsKey(key)) continue
                val total = documentTotalFromRows(rows)
                val date = first.date.take(10)
                val userReal = formatUserRealTime(row.createdAtEpochMs)
                out.add(
                    UninvoicedSaleDTO(
                        operationType = opType,
                        documentNumber = docNum,
                        docDate = date,
                        docTotal = total,
                        userName = userName,
                        objectName = locById[first.objectId]?.name,
                        userRealTime = userReal,
                        paymentType = payTypeByDoc[key],
                    ),
                )
            }
        }
        // Newest record time first; rows with equal times are ordered by document number
        // ascending.
        return out.sortedWith(
            compareBy<UninvoicedSaleDTO> { it.userRealTime ?: "" }
                .reversed()
                .thenBy { it.documentNumber },
        )
    }

    /**
     * A later settlement overwrites an earlier one for the same document; settlements without a
     * positive payment type are skipped.
     */
    private suspend fun settlementPaymentTypeByDoc(): Map<Pair<Int, Int>, Int> {
        val out = mutableMapOf<Pair<Int, Int>, Int>()
        for (row in dao.outboxByKinds(listOf("SETTLEMENT"))) {
            if (row.status == "SENT") continue
            val body = gson.fromJson(row.payloadJson, SettlePaymentsRequestDTO::class.java) ?: continue
            val pt = body.paymentType.takeIf { it > 0 } ?: continue
            for (d in body.documents) {
                out[Pair(d.operationType, d.documentNumber)] = pt
            }
        }
        return out
    }

    // Takes the payment type over from the settled documents only when all referenced sales agree on one.
    private suspend fun resolveInvoiceRequestForUpload(
        request: CreateInvoiceRequestDTO
    ): CreateInvoiceRequestDTO {
        // When the flag is set, both branches return a copy with the flag cleared.
        if (!request.useSettlementPaymentType) return request
        val byDoc = settlementPaymentTypeByDoc()
        val resolvedTypes = request.sales.mapNotNull { line ->
            byDoc[line.operationType to line.documentNumber]
        }.distinct()
        // Lines with no settlement entry are skipped, so one known type is taken even if other
        // lines are unresolved. With none or several different types, the request's own
        // paymentType stays.
        return if (resolvedTypes.size == 1) {
            request.copy(paymentType = resolvedTypes.first(), useSettlementPaymentType = false)
        } else {
            request.copy(useSettlementPaymentType = false)
        }
    }

    private suspend fun resolveCreditNoteRequestForUpload(
        request: CreateCreditNoteRequestDTO
    ): CreateCreditNoteRequestDTO {
        if (!request.useSettlementPaymentType) return request
        val byDoc = settlementPaymentTypeByDoc()
        // The credit note's own operation type and number form the key.
        val key = request.creditNote.operationType to request.creditNote.documentNumber
        val pt = byDoc[key]
        // Only a positive payment type replaces the request's own; otherwise the existing
        // paymentType is kept.
        return if (pt != null && pt > 0) {
            request.copy(paymentType = pt, useSettlementPaymentType = false)
        } else {
            request.copy(useSettlementPaymentType = false)
        }
    }

    /** Doručené faktúry zo sync fronty (rozpracované / zlyhané alebo ešte neodoslané). */
    suspend fun localReceivedDeliveryInvoices(partnerId: Int, objectId: Int): List<UninvoicedSaleDTO> {
        if (partnerId <= 0) return emptyList()
        // Without delivery-invoice entries nothing can qualify, so the scan is skipped.
        val deliveryKeys = deliveryInvoiceKeys()
        if (deliveryKeys.isEmpty()) return emptyList()
        val locationNames = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        val userName = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("user_name", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        // Only unsent deliveries named in a DELIVERY_INVOICE entry are returned, newest document
        // date first, then by record time ascending.
        return dao.outboxByKinds(listOf("DELIVERY"))
            .filter { it.status != "SENT" }
            .mapNotNull { entity ->
                val rows = parseOperationRows(entity.payloadJson)
                if (rows.isNullOrEmpty()) return@mapNotNull null
                val header = rows.first()
                if (header.partnerId != partnerId) return@mapNotNull null
                if (objectId > 0 && header.objectId != objectId) return@mapNotNull null
                val acct = entity.clientAcct.takeIf { it > 0 } ?: header.requestedAcct ?: return@mapNotNull null
                val operationType = entity.operationType.takeIf { it > 0 } ?: header.operationType
                // A delivery with no delivery-invoice entry is dropped; otherwise that invoice
                // number is attached.
                val docNr = deliveryKeys[operationType to acct] ?: return@mapNotNull null
                UninvoicedSaleDTO(
                    operationType = operationType,
                    documentNumber = acct,
                    docDate = header.date.take(10),
                    docTotal = documentTotalFromRows(rows),
                    userName = userName,
                    objectName = locationNames[header.objectId]?.name,
                    userRealTime = formatUserRealTime(entity.createdAtEpochMs),
                    invoiceReceived = true,
                    receivedInvoiceNumber = docNr
                )
            }
            .sortedWith(
                compareBy<UninvoicedSaleDTO> { it.docDate }
                    .reversed()
                    .thenBy { it.userRealTime }
            )
    }

    suspend fun localReportDocuments(
        reportKind: OrdersViewModel.ReportsLoadKind,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        objectId: Int
    ): List<SaleDocumentMetaDTO> {
        // The since bound is 0 while anything is pending, so reports then show every unsent entry;
        // otherwise only entries of the current reports session.
        val sinceMs = effectiveReportsSinceEpochMs()
        return buildLocalOutboxReportDocuments(reportKind, userRealTimeFilter, objectId, sinceMs)
            .sortedByDescending { documentMetaEpochMs(it) }
    }

    private suspend fun effectiveReportsSinceEpochMs(): Long {
        val pendingSync = dao.pendingOutboxCount()
        // Any pending entry turns off the session bound, whatever session that entry was created
        // in.
        if (pendingSync > 0) return 0L
        return OfflineMasterDataCache.reportsSessionSinceEpochMs(context)
    }

    suspend fun refreshReportsSessionAfterSync(objectId: Int, userId: Int) {
        val now = System.currentTimeMillis()
        // Cached reports are dropped, a new session starts now and SENT rows are deleted.
        OfflineMasterDataCache.clearReportsCache(context)
        OfflineMasterDataCache.setReportsSessionStart(context, now)
        dao.deleteSentOutbox()
    }

    suspend fun localSettlementPaymentsReport(
        userRealTimeFilter: OrdersUserRealTimeFilter,
        direction: SettlementPaymentDirectionFilter,
        paymentMethod: SettlementPaymentMethodFilter,
    ): List<SettlementPaymentReportDTO> {
        val effectiveSince = effectiveReportsSinceEpochMs()
        // Rows are ordered newest first by their userRealTime, read through documentMetaEpochMs.
        return buildLocalSettlementPaymentRows(userRealTimeFilter, effectiveSince)
            .filter { matchesSettlementFilters(it, direction, paymentMethod) }
            .sortedWith(compareByDescending { row ->
                documentMetaEpochMs(
                    SaleDocumentMetaDTO(
                        operationType = row.operationType,
                        documentNumber = row.documentNumber,
                        userRealTime = row.userRealTime,
                    ),
                )
            })
    }

    // Builds the recapitulation report for one object from outbox entries, document aggregates,
    // settlement rows and the stock report.
    suspend fun buildLocalRecapitulationReport(objectId: Int): RecapitulationReportDTO {
        val since = effectiveReportsSinceEpochMs()
        // INVOICE entries are read and then dropped by the kind filter, so only SALE entries are
        // counted as sales.
        val saleEntries = buildLocalRecapitulationReportOutboxEntries(since, arrayOf(OfflineOutboxKind.SALE, OfflineOutboxKind.INVOICE)).filter { it.kind == "SALE" }
        val deliveryEntries = buildLocalRecapitulationReportOutboxEntries(since, arrayOf(OfflineOutboxKind.DELIVERY))
        val stornoEntries = buildLocalRecapitulationReportOutboxEntries(since, arrayOf(OfflineOutboxKind.STORNO))
        val creditEntries = buildLocalRecapitulationReportOutboxEntries(since, arrayOf(OfflineOutboxKind.CREDIT))

        // Counts and totals cover unsent entries of the session for the object; an objectId of 0
        // or less includes every object.
        val (salesCount, salesTotal) = buildLocalRecapitulationReportDocAgg(objectId, saleEntries)
        val (deliveryCount, deliveryTotal) = buildLocalRecapitulationReportDocAgg(objectId, deliveryEntries)
        val (stornoCount, stornoTotal) = buildLocalRecapitulationReportDocAgg(objectId, stornoEntries)
        val (creditCount, creditTotal) = buildLocalRecapitulationReportDocAgg(objectId, creditEntries)

        // TODAY is passed but ignored because the last argument is true; the session bound still
        // applies.
        val localSales = buildLocalOutboxReportDocuments(OrdersViewModel.ReportsLoadKind.SALES, OrdersUserRealTimeFilter.TODAY, objectId, since, true)
        val localDeliveries = buildLocalOutboxReportDocuments(OrdersViewModel.ReportsLoadKind.DELIVERIES, OrdersUserRealTimeFilter.TODAY, objectId, since, true)
        val invoicedSales = localSales.filter { it.isInvoiced() }
        val invoicedDeliveries = localDeliveries.filter { it.isInvoiced() }
        // Invoices are counted by distinct non-blank invoice number, while sums add every invoiced
        // document. Example: two sales on one invoice count as one invoice with both totals.
        val invoicedSalesCount = invoicedSales.mapNotNull { it.invoiceNumber?.trim()?.takeIf { n -> n.isNotEmpty() } }.toSet().size
        val invoicedSalesTotal = invoicedSales.sumOf { it.documentTotal }
        val invoicedDeliveriesCount = invoicedDeliveries.mapNotNull { it.invoiceNumber?.trim()?.takeIf { n -> n.isNotEmpty() } }.toSet().size
        val invoicedDeliveriesTotal = invoicedDeliveries.sumOf { it.documentTotal }

        // Payment rows are wrapped as document metadata so their timestamp is read the same way as documents.
        val paymentRows = buildLocalSettlementPaymentRows(OrdersUserRealTimeFilter.TODAY, since, true)
            .filter {
                objectId <= 0 ||
                    documentMetaEpochMs(SaleDocumentMetaDTO(it.operationType, it.documentNumber, userRealTime = it.userRealTime)) >= since ||
                    since <= 0L
            }
        // Income and expense are split by the operation type of the first document of each
        // settlement.
        val income = paymentRows.filter { OrdersViewModel.isSettlementIncomeOperation(it.operationType) }.sumOf { it.amount }
        val outcome = paymentRows.filter { !OrdersViewModel.isSettlementIncomeOperation(it.operationType) }.sumOf { it.amount }
        // Stock value covers the whole cached stock, with no search and no positive-only filter.
        val stock = buildLocalStockReport(objectId, null, false)
        val stockTotal = stock.totalValue

        return RecapitulationReportDTO(
            salesCount = salesCount,
            salesSum = salesTotal,
            invoicesIssuedCount = invoicedSalesCount,
            invoicesIssuedSum = invoicedSalesTotal,
            deliveriesCount = deliveryCount,
            deliveriesSum = deliveryTotal,
            invoicesReceivedCount = invoicedDeliveriesCount,
            invoicesReceivedSum = invoicedDeliveriesTotal,
            stornoCount = stornoCount,
            stornoSum = stornoTotal,
            creditNotesCount = creditCount,
            creditNotesSum = creditTotal,
            incomeSum = income,
            expenseSum = outcome,
            cashOnHand = income - outcome,
            stockValue = stockTotal
        )
    }

    /** Intrari din outbox netrimise (status != SENT), create dupa syncAfterEpochMs cand acesta e > 0. */
    private suspend fun buildLocalRecapitulationReportOutboxEntries(
        syncAfterEpochMs: Long,
        kinds: Array<OfflineOutboxKind>
    ): List<OfflineOutboxEntity> {
        // Each kind is read with its own query and the lists are joined in the given order.
        val raw = kinds.flatMap { kind -> dao.outboxByKinds(listOf(kind.name)) }
        return raw
            .filter { ent ->
                ent.status != "SENT" &&
                    (syncAfterEpochMs <= 0L || ent.createdAtEpochMs >= syncAfterEpochMs)
            }
    }

    private fun buildLocalRecapitulationReportDocAgg(
        objectId: Int,
        entries: List<OfflineOutboxEntity>
    ): Pair<Int, Double> {
        // Entries with no rows or for another object are skipped; the count is the number of
        // entries kept.
        val grandTotals = entries.mapNotNull { ent ->
            val rows = parseOperationRows(ent.payloadJson)
            if (rows.isNullOrEmpty()) return@mapNotNull null
            val first = rows.first()
            if (objectId > 0 && first.objectId != objectId) return@mapNotNull null
            documentTotalFromRows(rows)
        }
        return grandTotals.size to grandTotals.sum()
    }

    suspend fun buildLocalStockReport(
        objectId: Int,
        searchQuery: String?,
        onlyPositive: Boolean
    ): StockReportDTO {
        val storeMap = OfflineMasterDataCache.readStoreMap(context)
        val items = OfflineMasterDataCache.readItems(context)
        // Unit prices use the price group of the matching cached location, or 0 when the object
        // isn't cached.
        val priceGroup = OfflineMasterDataCache.readLocations(context).find { it.id == objectId }?.priceGroup ?: 0
        val qn = searchQuery?.trim()?.lowercase().orEmpty()

        // Rows are sorted by lowercase name, with null names first.
        val rows = items.mapNotNull { item ->
            val quantity = storeMap[item.id] ?: 0.0
            // With onlyPositive, quantities at or below 0.0001 are left out.
            if (onlyPositive && quantity <= 0.0001) return@mapNotNull null
            if (qn.isNotEmpty()) {
                // The query is matched as a lowercase substring of name, code, the three barcodes
                // and catalog1 joined with spaces.
                val blob = listOf(
                    item.name,
                    item.code,
                    item.barcode,
                    item.barcode2,
                    item.barcode3,
                    item.catalog1
                ).joinToString(" ").lowercase()
                if (!blob.contains(qn)) return@mapNotNull null
            }
            val unitPrice = item.catalogSalePriceForObjectPriceGroup(priceGroup)
            // Each row value is rounded with roundMoney, and the total is rounded again after
            // summing.
            val stockValue = OperationDocumentTotals.roundMoney(quantity * unitPrice)
            StockReportRowDTO(
                goodId = item.id,
                code = item.code,
                barcode1 = item.barcode,
                name = item.name,
                measure1 = item.measure,
                quantity = quantity,
                unitPrice = unitPrice,
                stockValue = stockValue
            )
        }.sortedBy { it.name?.lowercase() }

        val totalValue = OperationDocumentTotals.roundMoney(rows.sumOf { it.stockValue })
        return StockReportDTO(
            objectId = objectId,
            totalValue = totalValue,
            rows = rows
        )
    }

    suspend fun buildLocalExpiringLotsReport(objectId: Int, searchQuery: String?): ExpiringLotsReportDTO {
        val lotsByItem = OfflineMasterDataCache.readStoreLotsByItem(context)
        val items = OfflineMasterDataCache.readItems(context)
        return buildExpiringLotsFromStoreLots(objectId, lotsByItem, items, searchQuery)
    }

    fun buildExpiringLotsFromStoreLots(
        objectId: Int,
        lotsByItem: Map<Int, List<StoreDTO>>,
        items: List<ItemDTO>,
        searchQuery: String?
    ): ExpiringLotsReportDTO {
        // Lots whose item is missing from the item list are dropped.
        val itemMap = items.associateBy { it.id }
        val qn = searchQuery?.trim()?.lowercase().orEmpty()
        val flat = lotsByItem.flatMap { (itemId, lots) ->
            val item = itemMap[itemId] ?: return@flatMap emptyList()
            lots.mapNotNull { s ->
                val q = s.quantity ?: 0.0
                // Lots with a quantity at or below 0.0001 are left out.
                if (q <= 0.0001) return@mapNotNull null
                // A lot without an object id passes every object filter; an objectId of 0 or less
                // turns the filter off.
                val lobOk = objectId <= 0 || s.objectId == null || s.objectId == objectId
                if (!lobOk) return@mapNotNull null
                if (qn.isNotEmpty()) {
                    val blob = listOf(item.name, item.code, item.barcode, s.lot, s.serialNumber, s.storageLocation)
                        .joinToString(" ")
                        .lowercase()
                    if (!blob.contains(qn)) return@mapNotNull null
                }
                ExpiringLotReportRowDTO(
                    goodId = itemId,
                    code = item.code,
                    name = item.name,
                    measure = item.measure,
                    lot = s.lot,
                    endDate = s.endDate,
                    serialNumber = s.serialNumber,
                    productionDate = s.productionDate,
                    storageLocation = s.storageLocation,
                    quantity = q
                )
            }
        }
        // Sorted by expiry day, then by name, then by lot label; lots without a parsable end date
        // come last because their key is Long.MAX_VALUE.
        val sorted = flat.sortedWith(
            compareBy(
                { parseLotEndDateSortKey(it.endDate) },
                { it.name?.lowercase().orEmpty() },
                { expiringLotDisplayLabel(it.lot).lowercase() }
            )
        )
        return ExpiringLotsReportDTO(objectId = objectId, rows = sorted)
    }

    private fun parseLotEndDateSortKey(raw: String?): Long {
        // Only the first ten characters are parsed, as ISO yyyy-MM-dd at local midnight in the
        // default zone.
        if (raw.isNullOrBlank()) return Long.MAX_VALUE
        val day = raw.trim().take(10)
        return runCatching {
            LocalDate.parse(day, DateTimeFormatter.ISO_LOCAL_DATE)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        }.getOrElse { Long.MAX_VALUE }
    }

    private fun expiringLotDisplayLabel(raw: String?): String {
        val t = raw?.trim().orEmpty()
        // Blank lots show as "NA", and "na" in any case becomes upper-case "NA", so they sort
        // together.
        if (t.isEmpty() || t.equals("NA", ignoreCase = true)) return "NA"
        return t
    }

    private suspend fun buildLocalSettlementPaymentRows(
        userRealTimeFilter: OrdersUserRealTimeFilter,
        sinceMs: Long,
        ignoreUserRealTimeFilter: Boolean = false
    ): List<SettlementPaymentReportDTO> {
        val partnersById = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        // Unsent settlements of the session, optionally filtered by record time, become one report
        // row each.
        return dao.outboxByKinds(listOf("SETTLEMENT"))
            .asSequence()
            .filter {
                it.status != "SENT" &&
                    (sinceMs <= 0L || it.createdAtEpochMs >= sinceMs) &&
                    (ignoreUserRealTimeFilter || matchesUserRealTimeFilter(it.createdAtEpochMs, userRealTimeFilter))
            }
            .mapNotNull { entity ->
                val payload = gson.fromJson(entity.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@mapNotNull null
                // The row takes the type and number of the first paid document; a settlement
                // without documents shows type 2 and number 0.
                val firstDoc = payload.documents.firstOrNull()
                val operationType = firstDoc?.operationType ?: 2
                val documentNumber = firstDoc?.documentNumber ?: 0
                val partnerName = partnersById[payload.partnerId]?.company.orEmpty()
                // Name and method come from paymentTypeLabel, which reports unknown types as
                // method 3.
                val (paymentTypeName, paymentMethod) = paymentTypeLabel(payload.paymentType)
                SettlementPaymentReportDTO(
                    id = entity.id.toInt(),
                    operationType = operationType,
                    documentNumber = documentNumber,
                    partnerId = payload.partnerId,
                    partnerName = partnerName,
                    amount = payload.amount,
                    paymentTypeId = payload.paymentType,
                    paymentTypeName = paymentTypeName,
                    paymentMethod = paymentMethod,
                    userRealTime = formatUserRealTime(entity.createdAtEpochMs)
                )
            }
            .toList()
    }

    private fun settlementRowKey(row: SettlementPaymentReportDTO): String =
        "${row.id}|${row.operationType}|${row.documentNumber}"

    private fun matchesSettlementFilters(
        row: SettlementPaymentReportDTO,
        direction: SettlementPaymentDirectionFilter,
        paymentMethod: SettlementPaymentMethodFilter
    ): Boolean {
        val isIncome = OrdersViewModel.isSettlementIncomeOperation(row.operationType)
        val matchesDirection = when (direction) {
            SettlementPaymentDirectionFilter.ALL -> true
            SettlementPaymentDirectionFilter.INCOME -> isIncome
            SettlementPaymentDirectionFilter.EXPENSE -> !isIncome
        }
        val matchesMethod = when (paymentMethod) {
            SettlementPaymentMethodFilter.ALL -> true
            // Method 1 is cash and 3 is card, as paymentTypeLabel assigns them; method 2 matches
            // only the ALL filter.
            SettlementPaymentMethodFilter.CASH -> row.paymentMethod == 1
            SettlementPaymentMethodFilter.CARD -> row.paymentMethod == 3
        }
        return matchesDirection && matchesMethod
    }

    /**
     * Returns the display name and the method code that matchesSettlementFilters reads; ids other
     * than 1 to 3 get a generic name and code 3.
     */
    private fun paymentTypeLabel(paymentTypeId: Int): Pair<String, Int> = when (paymentTypeId) {
        1 -> "Плащане в брой" to 1
        2 -> "Превод по сметка" to 2
        3 -> "Дебитна/Кредитна карта" to 3
        else -> "Друг тип плащане" to 3
    }

    private suspend fun buildLocalOutboxReportDocuments(
        reportKind: OrdersViewModel.ReportsLoadKind,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        objectId: Int,
        sinceMs: Long,
        ignoreUserRealTimeFilter: Boolean = false
    ): List<SaleDocumentMetaDTO> {
        val kind = reportKindToOutboxKind(reportKind) ?: return emptyList()
        val pending = dao.outboxByKinds(listOf(kind.name))
            .filter {
                it.status != "SENT" &&
                    (sinceMs <= 0L || it.createdAtEpochMs >= sinceMs) &&
                    (ignoreUserRealTimeFilter || matchesUserRealTimeFilter(it.createdAtEpochMs, userRealTimeFilter))
            }
        // The lookups are built once per call and shared by every entry.
        val settledAmounts = settledAmountByDoc()
        val saleInvoiceKeyByDoc = saleInvoiceKeys()
        val deliveryInvoiceKeyByDoc = deliveryInvoiceKeys()
        val creditNoteInvoiceByDoc = creditNoteInvoiceMetaByDoc()
        val partnersById = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        return pending.mapNotNull { entity ->
            val rows = parseOperationRows(entity.payloadJson)
            // Entries whose payload has no rows are skipped, as are entries for another object
            // when objectId is positive.
            val first = rows.firstOrNull() ?: return@mapNotNull null
            if (objectId > 0 && first.objectId != objectId) return@mapNotNull null
            val acct = entity.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: return@mapNotNull null
            val opType = entity.operationType.takeIf { it > 0 } ?: first.operationType
            val partnerId = first.partnerId ?: 0
            val partnerName = partnersById[partnerId]?.company
            val docTotal = documentTotalFromRows(rows)
            val key = opType to acct
            val userRealtimeText = formatUserRealTime(entity.createdAtEpochMs)
            if (reportKind == OrdersViewModel.ReportsLoadKind.CREDIT_NOTE) {
                val creditNoteMeta = creditNoteInvoiceByDoc[key]
                // Without own meta, a credit note refers to the invoice of its source document (type 2 or 16).
                val sourceInvoiceKey = run {
                    val srcDocId = first.srcDocId?.takeIf { it > 0 }
                    if (srcDocId != null) {
                        saleInvoiceKeyByDoc[2 to srcDocId] ?: saleInvoiceKeyByDoc[16 to srcDocId]
                    } else {
                        null
                    }
                }
                // A credit-note invoice entry for this document wins; otherwise the invoice is
                // looked up under the credit note's own key in invoice and then delivery-invoice
                // entries.
                val invoiceKey = if (creditNoteMeta != null) {
                    creditNoteMeta.first
                } else {
                    saleInvoiceKeyByDoc[key] ?: deliveryInvoiceKeyByDoc[key]
                }
                val hasInvoice = !invoiceKey.isNullOrBlank()
                // The open amount is the document total minus settled payments, never below 0.
                val outstanding = (docTotal - (settledAmounts[key] ?: 0.0)).coerceAtLeast(0.0)
                SaleDocumentMetaDTO(
                    operationType = opType,
                    documentNumber = acct,
                    hasInvoice = hasInvoice,
                    invoiceNumber = invoiceKey,
                    openAmount = outstanding,
                    relatedInvoiceNumber = creditNoteMeta?.second ?: sourceInvoiceKey,
                    relatedInvoiceDate = creditNoteMeta?.third,
                    documentDate = first.date.take(10),
                    partnerId = partnerId,
                    partnerName = partnerName,
                    userRealTime = userRealtimeText,
                    documentTotal = docTotal
                )
            } else {
                val invoiceKey = saleInvoiceKeyByDoc[key] ?: deliveryInvoiceKeyByDoc[key]
                val hasInvoice = !invoiceKey.isNullOrBlank()
                val outstanding = (docTotal - (settledAmounts[key] ?: 0.0)).coerceAtLeast(0.0)
                SaleDocumentMetaDTO(
                    operationType = opType,
                    documentNumber = acct,
                    hasInvoice = hasInvoice,
                    invoiceNumber = invoiceKey,
                    openAmount = outstanding,
                    relatedInvoiceNumber = null,
                    relatedInvoiceDate = null,
                    documentDate = first.date.take(10),
                    partnerId = partnerId,
                    partnerName = partnerName,
                    userRealTime = userRealtimeText,
                    documentTotal = docTotal
                )
            }
        }
    }

    // userRealTime ("yyyy-MM-dd HH:mm:ss") эсвэл documentDate-ийн өдрийн эхлэлээс epoch ms; олдохгүй бол 0.
    private fun documentMetaEpochMs(doc: SaleDocumentMetaDTO): Long {
        val userRealTime = doc.userRealTime?.trim().orEmpty()
        if (userRealTime.isNotEmpty()) {
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            val epochMs = runCatching {
                // A 'T' separator is turned into a space, and only the first nineteen characters
                // are parsed.
                LocalDateTime.parse(userRealTime.replace('T', ' ').take(19), formatter)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }.getOrNull()
            if (epochMs != null && epochMs > 0L) return epochMs
        }
        val day = doc.documentDate?.trim()?.take(10).orEmpty()
        if (day.length >= 10) {
            return runCatching {
                LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }.getOrDefault(0L)
        }
        return 0L
    }

    suspend fun localPartnerSaleOperationsForStorno(
        partnerId: Int,
        objectId: Int,
        dateFrom: String,
        dateTo: String,
    ): List<OperationDTO> {
        // SENT биш SALE мөрүүдийг л авна.
        val outbox = dao.outboxByKinds(listOf("SALE")).filter { it.status != "SENT" }
        val partnerById = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        val locationById = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        val out = mutableListOf<OperationDTO>()
        for (e in outbox) {
            val rows = parseOperationRows(e.payloadJson)
            if (rows.isNullOrEmpty()) continue
            val d = rows.first().date.take(10)
            // Dates are compared as yyyy-MM-dd text with both bounds inclusive, so the bounds must
            // use the same format.
            if (d < dateFrom || d > dateTo) continue
            val first = rows.first()
            val pid = first.partnerId
            if (pid == null || pid != partnerId) continue
            if (objectId > 0 && first.objectId != objectId) continue
            val opCode = (e.operationType.takeIf { it > 0 } ?: first.operationType)
            // Only operation types 2 and 16 are offered for storno.
            if (opCode != 2 && opCode != 16) continue
            val acct = e.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: continue
            // Line ids restart at 1 for each document.
            var line = 0
            for (row in rows) {
                line++
                val pn = row.partnerId?.let { partnerById[it]?.company }
                val on = locationById[row.objectId]?.name
                out += row.toOperationDto(acct, line, pn, on, e.createdAtEpochMs)
            }
        }
        return out
    }

    suspend fun localSalesForInvoiceNumber(invoiceNumber: String): List<InvoiceSaleRefDTO> {
        // Numeric invoice numbers are padded to ten digits on both sides, so "12" and "0000000012"
        // match.
        val key = normalizeInvoiceNumberForMatch(invoiceNumber)
        if (key.isEmpty()) return emptyList()
        return saleInvoiceKeys()
            .filterValues { normalizeInvoiceNumberForMatch(it) == key }
            .keys
            .map { (type, doc) -> InvoiceSaleRefDTO(type, doc) }
            .distinctBy { it.operationType to it.documentNumber }
            .sortedBy { it.documentNumber }
    }

    private fun normalizeInvoiceNumberForMatch(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return t
        val n = t.toLongOrNull()
        // Zero, negative numbers and text with non-digits stay as the trimmed input.
        return if (n != null && n > 0L) String.format(Locale.US, "%010d", n) else t
    }

    suspend fun localInvoicedSaleKeys(): Map<Pair<Int, Int>, String> = saleInvoiceKeys()

    /**
     * FISCAL_ECR мөрүүдээс фискал бонтой борлуулалтын (төрөл, дугаар) түлхүүрүүдийг гаргана.
     */
    suspend fun localFiscalBonSaleKeys(): Set<Pair<Int, Int>> {
        return buildSet {
            dao.outboxByKinds(listOf("FISCAL_ECR")).forEach { e ->
                val body = runCatching { gson.fromJson(e.payloadJson, RecordEcrReceiptRequestDTO::class.java) }.getOrNull() ?: return@forEach
                // Entries without a positive document number or receipt id are ignored.
                if (body.documentNumber <= 0 || body.receiptId <= 0L) return@forEach
                add(body.operationType to body.documentNumber)
            }
        }
    }

    /**
     * Only document numbers are kept, so documents with the same number but different types
     * collapse into one; numbers from the receipt cache are added.
     */
    suspend fun localFiscalBonSaleAccts(): Set<Int> =
        localFiscalBonSaleKeys().map { it.second }.toSet() + OfflineFiscalSourceReceiptCache.cachedSaleDocumentNumbers(context)

    /**
     * Typy platieb iba z outboxu vyrovnaní (nie zo sync cache), len pre operácie 2 a 16.
     * Kľúč (operationType, documentNumber) podľa prvého dokladu vyrovnania.
     */
    suspend fun localSettlementPaymentTypesForPeriod(
        partnerId: Int,
        objectId: Int,
        dateFrom: String,
        dateTo: String,
    ): Map<Pair<Int, Int>, String> {
        val result = mutableMapOf<Pair<Int, Int>, String>()
        val settlements = dao.outboxByKinds(listOf("SETTLEMENT"))
        settlements.forEach { item ->
            val request = runCatching {
                gson.fromJson(item.payloadJson, SettlePaymentsRequestDTO::class.java)
            }.getOrNull() ?: return@forEach
            if (request.partnerId != partnerId) return@forEach
            if (objectId > 0 && request.objectId != objectId) return@forEach
            val doc = request.documents.firstOrNull() ?: return@forEach
            // The settlement's day is its record time in the default zone, as yyyy-MM-dd text
            // compared with inclusive bounds.
            val day = Instant.ofEpochMilli(item.createdAtEpochMs)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .toString()
            if (day < dateFrom || day > dateTo) return@forEach
            if (doc.operationType != 2 && doc.operationType != 16) return@forEach
            // A later settlement for the same document overwrites the earlier label.
            result[doc.operationType to doc.documentNumber] = paymentTypeLabel(request.paymentType).first
        }
        return result
    }

    /**
     * Položky dokladu z outboxu — doklad sa hľadá podľa prideleného čísla (clientAcct)
     * alebo podľa requestedAcct prvej položky.
     */
    suspend fun localDocumentOperations(documentNumber: Int, operationType: Int): List<OperationDTO> {
        val kind = com.lanlavo.fastpos.data.model.OfflineOutboxKind.fromOperationType(operationType)
        val outboxItems = dao.outboxByKinds(listOf(kind.name))
        // The first entry of the kind whose clientAcct or first-row requestedAcct equals the
        // number is used; SENT entries still in the table are included.
        val item = outboxItems.firstOrNull { queuedItem ->
            if (queuedItem.clientAcct == documentNumber) return@firstOrNull true
            val rows = parseOperationRows(queuedItem.payloadJson) ?: return@firstOrNull false
            val firstRow = rows.firstOrNull() ?: return@firstOrNull false
            firstRow.requestedAcct?.let { it == documentNumber } == true
        } ?: return emptyList()
        val rows = parseOperationRows(item.payloadJson) ?: return emptyList()
        // Rows are shown under clientAcct when it is set, otherwise under the requested number.
        val displayDoc = if (item.clientAcct > 0) item.clientAcct else documentNumber
        val partnersById = OfflineMasterDataCache.readPartners(context)
            .associateBy { it.id }
        val locationsById = OfflineMasterDataCache.readLocations(context)
            .associateBy { it.id }
        return rows.mapIndexed { index, row ->
            row.toOperationDto(
                documentNumber = displayDoc,
                lineId = index + 1,
                partnerName = row.partnerId?.let { partnersById[it]?.company },
                objectName = locationsById[row.objectId]?.name,
                recordedAtEpochMs = item.createdAtEpochMs,
            )
        }
    }

    suspend fun localSaleDocumentMeta(
        documentNumber: Int,
        reportKind: OrdersViewModel.ReportsLoadKind,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        objectId: Int,
    ): SaleDocumentMetaDTO? {
        // Filters the same list that localReportDocuments returns; the first document with that
        // number wins.
        return localReportDocuments(reportKind, userRealTimeFilter, objectId)
            .firstOrNull { it.documentNumber == documentNumber }
    }

    private fun reportKindToOutboxKind(kind: OrdersViewModel.ReportsLoadKind): OfflineOutboxKind {
        return when (kind) {
            OrdersViewModel.ReportsLoadKind.SALES -> OfflineOutboxKind.SALE
            OrdersViewModel.ReportsLoadKind.DELIVERIES -> OfflineOutboxKind.DELIVERY
            OrdersViewModel.ReportsLoadKind.STORNO -> OfflineOutboxKind.STORNO
            OrdersViewModel.ReportsLoadKind.CREDIT_NOTE -> OfflineOutboxKind.CREDIT
        }
    }

    // Suma každého vyrovnania sa postupne rozdelí na jeho doklady (operationType, documentNumber).
    private suspend fun settledAmountByDoc(): Map<Pair<Int, Int>, Double> {
        val totals = mutableMapOf<Pair<Int, Int>, Double>()
        // Settlements of every status are counted, including SENT ones still in the table.
        dao.outboxByKinds(listOf("SETTLEMENT")).forEach { item ->
            val request = gson.fromJson(item.payloadJson, com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO::class.java) ?: return@forEach
            // Each settlement's amount is handed to its documents in list order, capped by each
            // document's amount. Example: 100 over documents of 60 and 70 assigns 60 and 40;
            // documents with no amount get nothing.
            var remaining = request.amount
            request.documents.forEach { doc ->
                if (remaining <= 0.0001) return@forEach
                val docAmount = (doc.amount ?: 0.0).takeIf { it > 0.0001 } ?: return@forEach
                val applied = minOf(remaining, docAmount)
                if (applied <= 0.0001) return@forEach
                val key = doc.operationType to doc.documentNumber
                totals[key] = (totals[key] ?: 0.0) + applied
                remaining -= applied
            }
        }
        return totals
    }

    // Uhradená suma a typ platby pre jeden doklad z outboxu vyrovnaní.
    suspend fun localSettlementForDocument(
        operationType: Int,
        documentNumber: Int,
        partnerId: Int = 0,
        objectId: Int? = null,
    ): Pair<Double, String>? {
        var amountTotal = 0.0
        var paymentTypeLabel: String? = null
        dao.outboxByKinds(listOf("SETTLEMENT")).forEach { item ->
            val request = gson.fromJson(item.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@forEach
            if (partnerId > 0 && request.partnerId != partnerId) return@forEach
            if (objectId != null && objectId > 0 && request.objectId != objectId) return@forEach
            // Settlements that don't name this document are skipped entirely.
            val doc = request.documents.firstOrNull { it.documentNumber == documentNumber && it.operationType == operationType }
                ?: return@forEach
            val label = paymentTypeLabel(request.paymentType).first
            // Only entries for this document draw on the amount, so other documents in the same
            // settlement don't reduce it.
            var remaining = request.amount
            request.documents.forEach { d ->
                if (remaining <= 0.0001) return@forEach
                if (d.documentNumber != documentNumber || d.operationType != operationType) return@forEach
                val docAmount = (d.amount ?: 0.0).takeIf { it > 0.0001 } ?: return@forEach
                val applied = minOf(remaining, docAmount)
                if (applied <= 0.0001) return@forEach
                amountTotal += applied
                remaining -= applied
                paymentTypeLabel = label
            }
        }
        // Returns null when nothing was applied and no label was set; otherwise the sum and the
        // last label found.
        if (amountTotal <= 0.0001 && paymentTypeLabel.isNullOrBlank()) return null
        return amountTotal to (paymentTypeLabel ?: "")
    }

    // -----------------------------------------------------------------------
    // QUERY – pending documents in outbox
    // -----------------------------------------------------------------------

    /**
     * Returns the set of (operationType, documentNumber) pairs that are in the
     * outbox for the given kind.
     *
     * kind = "deliveries" → DELIVERY_INVOICE entries
     * any other kind      → INVOICE entries
     */
    suspend fun pendingInvoiceDocKeys(kind: String): Set<Pair<Int, Int>> = when (kind) {
        "deliveries" -> deliveryInvoiceKeys().keys
        else -> saleInvoiceKeys().keys
    }

    suspend fun findPendingSaleInvoiceNumber(operationType: Int, documentNumber: Int): String? =
        saleInvoiceKeys()[operationType to documentNumber]

    /**
     * Removes the pending outbox entry that contains this (operationType, documentNumber).
     * If the entry contained multiple sales, the whole entry is still deleted.
     *
     * Returns `true` if a pending entry was found and deleted.
     */
    suspend fun removePendingSaleInvoice(operationType: Int, documentNumber: Int): Boolean {
        // Only the first unsent INVOICE entry naming the sale is deleted.
        val outbox = dao.outboxByKinds(listOf(KIND_INVOICE))
        for (entity in outbox) {
            if (entity.status == STATUS_SENT) continue
            val payload = gson.fromJson(entity.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                ?: continue
            if (payload.request.sales.any { it.operationType == operationType && it.documentNumber == documentNumber }) {
                dao.deleteOutboxEntry(entity.id)
                return true
            }
        }
        return false
    }

    /** (operationType, documentNumber) → invoiceNumber for all INVOICE outbox entries. */
    private suspend fun saleInvoiceKeys(): Map<Pair<Int, Int>, String> {
        val out = mutableMapOf<Pair<Int, Int>, String>()
        // Entries of every status are read; when two entries name the same sale, the one read
        // later wins.
        for (entity in dao.outboxByKinds(listOf(KIND_INVOICE))) {
            val payload = gson.fromJson(entity.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                ?: continue
            val inv = payload.invoiceNumber
            for (sale in payload.request.sales) {
                out[sale.operationType to sale.documentNumber] = inv
            }
        }
        return out
    }

    /**
     * (operationType, documentNumber) of the CN →
     * (generatedCreditNoteNumber, relatedInvoiceNumber?, relatedInvoiceDate?)
     * for all not yet sent CREDIT_NOTE_INVOICE outbox entries.
     */
    private suspend fun creditNoteInvoiceMetaByDoc(): Map<Pair<Int, Int>, Triple<String, String?, String?>> {
        val out = mutableMapOf<Pair<Int, Int>, Triple<String, String?, String?>>()
        for (entity in dao.outboxByKinds(listOf(KIND_CREDIT_NOTE_INVOICE))) {
            // SENT entries are skipped here, unlike saleInvoiceKeys.
            if (entity.status == STATUS_SENT) continue
            val payload =
                gson.fromJson(entity.payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java)
                    ?: continue
            val cn = payload.creditNoteNumber.trim()
            if (cn.isEmpty()) continue
            val cat = payload.request.creditNote
            val relInv = payload.request.relatedInvoiceNumber.trim().takeIf { it.isNotEmpty() }
            val relInvDate = payload.request.relatedInvoiceDate?.trim()?.takeIf { it.isNotEmpty() }
            out[cat.operationType to cat.documentNumber] = Triple(cn, relInv, relInvDate)
        }
        return out
    }

    /** All invoice numbers currently in the pending outbox (invoices + credit notes). */
    private suspend fun collectPendingInvoiceNumbers(): Set<String> {
        val set = mutableSetOf<String>()
        // Both kinds come from one query, and SENT entries are skipped.
        for (entity in dao.outboxByKinds(listOf(KIND_INVOICE, KIND_CREDIT_NOTE_INVOICE))) {
            if (entity.status == STATUS_SENT) continue
            when (entity.kind) {
                KIND_INVOICE -> {
                    val p = gson.fromJson(entity.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                        ?: continue
                    set.add(p.invoiceNumber)
                }
                KIND_CREDIT_NOTE_INVOICE -> {
                    val p =
                        gson.fromJson(
                            entity.payloadJson,
                            OfflineCreditNoteInvoiceOutboxPayload::class.java
                        )
                            ?: continue
                    set.add(p.creditNoteNumber)
                }
            }
        }
        return set
    }

    /** (operationType, documentNumber) → invoiceNumber for all DELIVERY_INVOICE outbox entries. */
    private suspend fun deliveryInvoiceKeys(): Map<Pair<Int, Int>, String> {
        val out = mutableMapOf<Pair<Int, Int>, String>()
        for (entity in dao.outboxByKinds(listOf(KIND_DELIVERY_INVOICE))) {
            val payload = gson.fromJson(
                entity.payloadJson,
                CreateDeliveryInvoiceReceiptRequestDTO::class.java
            ) ?: continue
            // Delivery-invoice numbers are trimmed; as with sales, a later entry overwrites an
            // earlier one for the same delivery.
            val inv = payload.invoiceNumber.trim()
            for (delivery in payload.deliveries) {
                out[delivery.operationType to delivery.documentNumber] = inv
            }
        }
        return out
    }

    // -----------------------------------------------------------------------
    // HELPERS
    // -----------------------------------------------------------------------

    private fun parseOperationRows(payloadJson: String): List<CreateOperationDTO> {
        // The payload must be a JSON array of operation rows; the TypeToken keeps the element type
        // for Gson.
        val type = object : TypeToken<List<CreateOperationDTO>>() {}.type
        return gson.fromJson(payloadJson, type)
    }

    private fun matchesUserRealTimeFilter(epochMs: Long, filter: OrdersUserRealTimeFilter): Boolean {
        // A filter with a missing bound matches every time.
        val (urtFrom, urtTo) = OrdersUserRealTimeFilter.sqlRange(filter)
        if (urtFrom.isNullOrBlank() || urtTo.isNullOrBlank()) return true
        return matchesUrtStringRange(epochMs, urtFrom, urtTo)
    }

    private fun matchesUrtStringRange(epochMs: Long, urtFrom: String, urtTo: String): Boolean {
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val from = LocalDateTime.parse(urtFrom, fmt)
        val to = LocalDateTime.parse(urtTo, fmt)
        val t = Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDateTime()
        // The start is inclusive and the end exclusive, both read in the default zone.
        return !t.isBefore(from) && t.isBefore(to)
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────────

    private fun formatUserRealTime(epochMs: Long): String {
        // Uses the same pattern and zone that matchesUrtStringRange and documentMetaEpochMs parse.
        val fmt = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        return java.time.Instant.ofEpochMilli(epochMs)
            .atZone(java.time.ZoneId.systemDefault())
            .toLocalDateTime()
            .format(fmt)
    }

    /**
     * Each call reads the item cache again; a rate of 0 or less gives null.
     */
    private fun vatRateForGoodId(goodId: Int): Double? {
        if (goodId <= 0) return null
        return OfflineMasterDataCache.readItems(context)
            .firstOrNull { it.id == goodId }
            ?.vatRatePercent
            ?.takeIf { it > 0.0 }
    }

    private fun measureForGoodId(goodId: Int): String? {
        if (goodId <= 0) return null
        return OfflineMasterDataCache.readItems(context)
            .firstOrNull { it.id == goodId }
            ?.measure
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    private fun vatGroupForGoodId(goodId: Int): String? {
        if (goodId <= 0) return null
        return OfflineMasterDataCache.readItems(context)
            .firstOrNull { it.id == goodId }
            ?.vatGroup
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Turns a queued row into the display row used by reports; measure and VAT fields come from
     * the cached items, not from the queued row.
     */
    private fun CreateOperationDTO.toOperationDto(
        documentNumber: Int,
        lineId: Int,
        partnerName: String?,
        objectName: String?,
        recordedAtEpochMs: Long? = null
    ) = OperationDTO(
        id = lineId,
        operationType = operationType,
        documentNumber = documentNumber,
        date = date,
        partnerId = partnerId,
        partnerName = partnerName,
        objectId = objectId,
        objectName = objectName,
        userId = userId,
        itemId = goodId,
        itemName = goodName,
        itemCode = goodCatalog1,
        measure1 = measureForGoodId(goodId),
        quantity = qtty,
        priceIn = priceIn,
        priceOut = priceOut,
        lot = lot,
        lotId = lotId,
        endDate = lotEndDate,
        lotProductionDate = lotProductionDate,
        storageLocation = storageLocation,
        discount = discount,
        note = note,
        userRealTime = resolveOperationUserRealTime(recordedAtEpochMs),
        vatRate = vatRateForGoodId(goodId),
        vatGroup = vatGroupForGoodId(goodId)
    )

    /**
     * Prefers the row's own userRealTime, then the outbox record time, then the row date with 'T'
     * replaced by a space and cut to nineteen characters.
     */
    private fun CreateOperationDTO.resolveOperationUserRealTime(recordedAtEpochMs: Long?): String {
        userRealTime
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }
        if (recordedAtEpochMs != null && recordedAtEpochMs > 0L) {
            return formatUserRealTime(recordedAtEpochMs)
        }
        return date.replace('T', ' ').take(19)
    }

    /**
     * Whitespace is removed and letters upper-cased, so "bg 123" and "BG123" compare equal.
     */
    private fun normalizePartnerMatchField(raw: String?): String {
        return raw?.trim()
            ?.replace(Regex("\\s+"), "")
            ?.uppercase(Locale.ROOT)
            ?: ""
    }

    private fun partnerMatchesCreateRequest(partner: PartnerDTO, request: CreatePartnerRequestDTO): Boolean {
        // Deleted partners never match.
        if (partner.deleted) return false
        val name = request.company.trim()
        // A case-insensitive name match alone is enough; Bulstat and VAT numbers are compared only
        // when both sides have them.
        if (name.isNotEmpty() && partner.company.trim().equals(name, ignoreCase = true)) {
            return true
        }
        val requestBulstat = normalizePartnerMatchField(request.bulstat)
        if (requestBulstat.isNotEmpty()) {
            val cachedBulstat = normalizePartnerMatchField(partner.bulstat)
            if (cachedBulstat.isNotEmpty() && cachedBulstat == requestBulstat) {
                return true
            }
        }
        val requestTaxNo = normalizePartnerMatchField(request.taxNo)
        if (requestTaxNo.isNotEmpty()) {
            val cachedTaxNo = normalizePartnerMatchField(partner.taxNo)
            if (cachedTaxNo.isNotEmpty() && cachedTaxNo == requestTaxNo) {
                return true
            }
        }
        return false
    }

    private suspend fun findDuplicateCachedPartner(request: CreatePartnerRequestDTO): PartnerDTO? {
        // Cached partners are checked before pending PARTNER entries.
        OfflineMasterDataCache.readPartners(context)
            .firstOrNull { partnerMatchesCreateRequest(it, request) }
            ?.let { return it }

        val pendingEntities = dao.outboxByKinds(listOf("PARTNER"))
            .filter { it.status != "SENT" }
        for (entity in pendingEntities) {
            val payload = gson.fromJson(entity.payloadJson, OfflinePartnerOutboxPayload::class.java)
                ?: continue
            if (!partnerRequestsDuplicate(payload.request, request)) continue
            // A pending duplicate is returned from the cache when its local id is there; otherwise
            // a partner is rebuilt from the queued request with the same negative id and code.
            OfflineMasterDataCache.readPartners(context)
                .firstOrNull { it.id == payload.localPartnerId }
                ?.let { return it }
            return PartnerDTO(
                id = payload.localPartnerId,
                company = payload.request.company.trim(),
                city = payload.request.city?.trim()?.takeIf { it.isNotEmpty() },
                phone = payload.request.phone?.trim()?.takeIf { it.isNotEmpty() },
                groupId = payload.request.groupId.takeIf { gid -> gid > 0 },
                code = "L${-payload.localPartnerId}",
                bulstat = payload.request.bulstat?.trim()?.takeIf { it.isNotEmpty() },
                taxNo = payload.request.taxNo?.trim()?.takeIf { it.isNotEmpty() }
            )
        }
        return null
    }

    private fun partnerRequestsDuplicate(
        left: CreatePartnerRequestDTO,
        right: CreatePartnerRequestDTO
    ): Boolean {
        // Wraps the left request as a partner, so pending requests are compared by the same rule
        // as cached partners.
        return partnerMatchesCreateRequest(
            partner = PartnerDTO(
                id = 0,
                company = left.company.trim(),
                city = left.city?.trim()?.takeIf { it.isNotEmpty() },
                phone = left.phone?.trim()?.takeIf { it.isNotEmpty() },
                groupId = left.groupId.takeIf { it > 0 },
                code = null,
                bulstat = left.bulstat?.trim()?.takeIf { it.isNotEmpty() },
                taxNo = left.taxNo?.trim()?.takeIf { it.isNotEmpty() }
            ),
            request = right
        )
    }

    private fun formatDuplicatePartnerMessage(
        existing: PartnerDTO,
        request: CreatePartnerRequestDTO
    ): String {
        // The name falls back to the partner code, then to a dash.
        val name = existing.company.trim().ifBlank { existing.code.orEmpty().ifBlank { "—" } }
        val requestBulstat = normalizePartnerMatchField(request.bulstat)
        // Bulstat is named before the VAT number; when neither matches, the message reports the
        // name.
        if (requestBulstat.isNotEmpty() &&
            normalizePartnerMatchField(existing.bulstat) == requestBulstat
        ) {
            return "Вече има клиент с Булстат $requestBulstat: $name."
        }
        val requestTaxNo = normalizePartnerMatchField(request.taxNo)
        if (requestTaxNo.isNotEmpty() &&
            normalizePartnerMatchField(existing.taxNo) == requestTaxNo
        ) {
            return "Вече има клиент с ДДС № $requestTaxNo: $name."
        }
        return "Вече има клиент с име: $name."
    }

    private fun documentTotalFromRows(rows: List<CreateOperationDTO>): Double {
        // vat_included defaults to true; VAT rates are clamped to 0..100 and missing rates count
        // as 0.
        val vatIncluded = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getBoolean("vat_included", true)
        val vatRateByGoodId = OfflineMasterDataCache.readItems(context)
            .associateBy { it.id }
            .mapValues { (_, dto) -> dto.vatRatePercent?.coerceIn(0.0, 100.0) ?: 0.0 }
        return OperationDocumentTotals.totalFromSubmitRows(
            rows,
            vatIncluded,
            vatRateForGoodId = { goodId -> vatRateByGoodId[goodId] ?: 0.0 }
        )
    }

    fun applyLocalStockAfterOperation(rows: List<CreateOperationDTO>) {
        if (rows.isEmpty()) return

        // Operation types 1, 42, 34 and 27 add to stock, 2 and 16 subtract, and any other type
        // leaves the cache unchanged.
        val sign = when (rows.first().operationType) {
            1 -> 1
            2 -> -1
            16 -> -1
            42 -> 1
            34 -> 1
            27 -> 1
            else -> 0
        }
        if (sign == 0) return

        val map = OfflineMasterDataCache.readStoreMap(context).toMutableMap()
        val objectId = rows.first().objectId
        for (row in rows) {
            // Rows without a good or with a zero quantity are skipped; only the size of qtty
            // counts, not its sign.
            if (row.goodId <= 0 || abs(row.qtty) <= 1e-9) continue
            val next = (map[row.goodId] ?: 0.0) + (sign * abs(row.qtty))
            // Stock never goes below zero. Example: 2 in stock and a type 2 row of 3 leaves 0.
            map[row.goodId] = next.coerceAtLeast(0.0)
        }
        OfflineMasterDataCache.writeStoreMap(context, map)
        // Lot rows change with the same sign, under the first row's object id.
        adjustLocalStoreLotsAfterOperation(rows, sign, objectId)
        // Purchases also update the cached item prices.
        if (rows.first().operationType == 1 || rows.first().operationType == 42) {
            updateLocalItemPricesAfterPurchase(rows)
        }
    }

    private fun localStoreLotMatches(store: StoreDTO, row: CreateOperationDTO): Boolean {
        // Blank lots compare as "NA", ignoring case.
        val opLot = row.lot.trim().ifBlank { "NA" }
        val stLot = (store.lot ?: "").trim().ifBlank { "NA" }
        if (!stLot.equals(opLot, ignoreCase = true)) return false
        val opPrice = row.priceIn
        val stPrice = store.price ?: 0.0
        // Prices must agree within 1e-6.
        if (abs(stPrice - opPrice) >= 0.000001) return false
        val opEnd = row.lotEndDate?.trim()?.take(10).orEmpty()
        val stEnd = store.endDate?.trim()?.take(10).orEmpty()
        // End dates compare on their first ten characters; two blank dates match.
        if (opEnd != stEnd && (opEnd.isNotEmpty() || stEnd.isNotEmpty())) return false
        val opSerial = row.lotSerialNo?.trim().orEmpty()
        val stSerial = store.serialNumber?.trim().orEmpty()
        if (opSerial != stSerial && (opSerial.isNotEmpty() || stSerial.isNotEmpty())) return false
        // Lot ids of 1 or less count as unset and are compared only when both sides are above 1.
        val opLotId = row.lotId?.takeIf { it > 1 }
        val stLotId = store.lotId?.takeIf { it > 1 }
        if (opLotId != null && stLotId != null) {
            return opLotId == stLotId
        }
        return true
    }

    private fun adjustLocalStoreLotsAfterOperation(rows: List<CreateOperationDTO>, sign: Int, objectId: Int) {
        // work_mode 0 and 1 keep one lotless row per price; other modes keep individual lots.
        val mode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("work_mode", 0)
        if (mode == 0 || mode == 1) {
            adjustLocalStoreLotsLotlessAfterOperation(rows, sign, objectId)
            return
        }
        val map = OfflineMasterDataCache.readStoreLotsByItem(context).toMutableMap()
        rows.forEach { row ->
            val goodId = row.goodId
            if (goodId <= 0) return@forEach
            val lotId = row.lotId?.takeIf { it > 0 } ?: 1
            val lot = row.lot.trim().ifBlank { "NA" }
            val list = map[goodId]?.toMutableList() ?: mutableListOf()
            val idx = list.indexOfFirst { st -> localStoreLotMatches(st, row) }
            val qtyDelta = sign * kotlin.math.abs(row.qtty)
            // A removal with no matching lot is ignored.
            if (qtyDelta <= 1e-9 && idx < 0) return@forEach
            if (idx >= 0) {
                val current = list[idx]
                // A matched lot is clamped at zero but kept in the list, and takes the row's price
                // and any optional lot fields the row sets.
                val newQty = ((current.quantity ?: 0.0) + qtyDelta).coerceAtLeast(0.0)
                list[idx] = current.copy(
                    quantity = newQty,
                    price = row.priceIn,
                    endDate = row.lotEndDate ?: current.endDate,
                    serialNumber = row.lotSerialNo ?: current.serialNumber,
                    productionDate = row.lotProductionDate ?: current.productionDate,
                    storageLocation = row.storageLocation ?: current.storageLocation
                )
            } else if (qtyDelta > 0.0001) {
                list.add(
                    StoreDTO(
                        objectId = objectId.takeIf { it > 0 },
                        itemId = goodId,
                        quantity = qtyDelta,
                        price = row.priceIn,
                        lot = lot,
                        lotId = lotId,
                        endDate = row.lotEndDate,
                        serialNumber = row.lotSerialNo,
                        productionDate = row.lotProductionDate,
                        storageLocation = row.storageLocation
                    )
                )
            }
            // Items left without lots are removed from the map.
            if (list.isEmpty()) map.remove(goodId) else map[goodId] = list
        }
        OfflineMasterDataCache.writeStoreLotsByItem(context, map)
    }

    /**
     * Lotless work modes keep the quantity of an item on a single store row with an empty lot and lot id 1.
     */
    private fun adjustLocalStoreLotsLotlessAfterOperation(rows: List<CreateOperationDTO>, sign: Int, objectId: Int) {
        val map = OfflineMasterDataCache.readStoreLotsByItem(context).toMutableMap()
        rows.forEach { row ->
            val goodId = row.goodId
            if (goodId <= 0) return@forEach
            val price = row.priceIn
            val list = map[goodId]?.toMutableList() ?: mutableListOf()
            // Prefers a lotless row with lot id 1 and the same price, then any row with an empty
            // lot and lot id 1.
            val idx = list.indexOfFirst { st ->
                val lot = (st.lot ?: "").trim()
                (lot.isEmpty() || lot.equals("NA", ignoreCase = true)) &&
                    (st.lotId ?: 1) == 1 &&
                    abs((st.price ?: 0.0) - price) < 0.000001
            }.takeIf { it >= 0 }
                ?: list.indexOfFirst { st ->
                    (st.lot ?: "").trim().isEmpty() && (st.lotId ?: 1) == 1
                }
            val qtyDelta = sign * kotlin.math.abs(row.qtty)
            if (idx >= 0) {
                val current = list[idx]
                val newQty = ((current.quantity ?: 0.0) + qtyDelta).coerceAtLeast(0.0)
                // Unlike lot mode, a row that drops to 0.0001 or less is removed.
                if (newQty <= 0.0001) {
                    list.removeAt(idx)
                } else {
                    // The matched row is normalised to an empty lot, lot id 1, the row's price and
                    // the operation's object.
                    list[idx] = current.copy(
                        objectId = objectId.takeIf { it > 0 },
                        quantity = newQty,
                        price = price,
                        lot = "",
                        lotId = 1
                    )
                }
            } else if (qtyDelta > 0.0001) {
                list.add(
                    StoreDTO(
                        objectId = objectId.takeIf { it > 0 },
                        itemId = goodId,
                        quantity = qtyDelta,
                        price = price,
                        lot = "",
                        lotId = 1
                    )
                )
            }
            if (list.isEmpty()) map.remove(goodId) else map[goodId] = list
        }
        OfflineMasterDataCache.writeStoreLotsByItem(context, map)
    }

    private fun updateLocalItemPricesAfterPurchase(rows: List<CreateOperationDTO>) {
        val items = OfflineMasterDataCache.readItems(context).toMutableList()
        var changed = false
        rows.forEach { row ->
            if (row.priceIn <= 0.0) return@forEach
            val idx = items.indexOfFirst { it.id == row.goodId }
            if (idx >= 0) {
                items[idx] = items[idx].copy(
                    priceIn = row.priceIn,
                    priceOut1 = row.priceIn
                )
                changed = true
            }
        }
        if (changed) OfflineMasterDataCache.writeItems(context, items)
    }

    /**
     * Returns object_name and user_name from app_settings, trimmed; they fill objectName and
     * deviceName in the sync log.
     */
    private fun syncLogContext(): Pair<String, String> {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        return (prefs.getString("object_name", "")?.trim().orEmpty()) to
            (prefs.getString("user_name", "")?.trim().orEmpty())
    }

    private suspend fun resolveBaseCurrencyCode(): String {
        // The cached code wins; otherwise the server is asked and a non-blank answer is cached. A
        // non-2xx answer or an exception gives "EUR" without caching.
        OfflineMasterDataCache.readBaseCurrencyCode(context)?.let { return it }
        return runCatching {
            val resp = api.getBaseCurrency()
            if (!resp.isSuccessful) return "EUR"
            val code = resp.body()?.currency?.trim().orEmpty().ifBlank { "EUR" }
            OfflineMasterDataCache.saveBaseCurrencyCode(context, code)
            code
        }.getOrDefault("EUR")
    }

    private fun resolveSyncUserId(explicitUserId: Int): Int {
        // A positive explicit id wins over app_settings; the stored fallback may be 0.
        if (explicitUserId > 0) return explicitUserId
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("user_id", 0)
    }

    private fun resolveSyncObjectId(explicitObjectId: Int): Int {
        if (explicitObjectId > 0) return explicitObjectId
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("object_id", 0)
    }

    /**
     * Задължителен запис в ApplicationLog. При неуспех хвърля.
     */
    suspend fun writeSyncApplicationLogMandatory(
        userId: Int,
        objectId: Int,
        mode: OfflineSyncLogMode,
        sessionStats: OfflineUploadSessionStats,
    ) {
        // A missing user id throws before any request is made.
        val uid = resolveSyncUserId(userId)
        if (uid <= 0) {
            throw IllegalStateException("Липсва user_id за запис в ApplicationLog.")
        }
        val safeObjectId = resolveSyncObjectId(objectId)
        val (siteLabel, siteCode) = syncLogContext()
        val modeApi = when (mode) {
            OfflineSyncLogMode.UPLOAD_ONLY -> "upload"
            OfflineSyncLogMode.FULL -> "full"
        }
        // Each kind's number range becomes one DTO with its first and last number.
        val acctRanges = sessionStats.acctRanges.map { (type, range) ->
            MobileSyncAcctRangeDTO(kind = type.name, minAcct = range.first, maxAcct = range.last)
        }
        // Numbers are sorted as text; with the ten-digit padding that matches numeric order, so
        // the first and last are the smallest and largest.
        val invoiceNums = sessionStats.issuedInvoiceNumbers
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .sortedBy { it }
        val dto = MobileSyncLogRequestDTO(
            userId = uid,
            objectId = safeObjectId,
            objectName = siteLabel,
            deviceName = siteCode,
            mode = modeApi,
            settledAmount = sessionStats.settledAmountBgn,
            acctRanges = acctRanges,
            issuedInvoiceMin = invoiceNums.firstOrNull(),
            issuedInvoiceMax = invoiceNums.lastOrNull(),
            receivedInvoiceCount = sessionStats.receivedInvoiceCount,
        )
        var lastErr = "неизвестна грешка"
        // Up to three attempts with waits of 400 and 800 ms in between; the return inside
        // runCatching leaves the whole method on success.
        repeat(3) { attempt ->
            runCatching {
                postMobileSyncLog(dto)
                return
            }.onFailure { e ->
                lastErr = e.message ?: lastErr
            }
            if (attempt < 2) {
                delay((attempt + 1) * 400L)
            }
        }
        // After the third failure the last error message is thrown.
        throw IllegalStateException("Не е записан лог в ApplicationLog: $lastErr")
    }

    private suspend fun postMobileSyncLog(request: MobileSyncLogRequestDTO) {
        val response = api.insertMobileSyncLog(request)
        // When the sync-log call fails, the same data is rebuilt into session stats and sent as a
        // text application log.
        if (response.isSuccessful) return
        // The sync-log endpoint failed: record the same data as an application log instead.
        val acctRanges = request.acctRanges.mapNotNull { r ->
            runCatching { OfflineOutboxKind.valueOf(r.kind) }.getOrNull()?.let { it to (r.minAcct..r.maxAcct) }
        }.toMap()
        val appLog = ApplicationLogInsertRequestDTO(
            userId = request.userId,
            message = OfflineSyncLogMessage.build(
                objectName = request.objectName ?: "",
                deviceName = request.deviceName ?: "",
                mode = if (request.mode == "upload") OfflineSyncLogMode.UPLOAD_ONLY else OfflineSyncLogMode.FULL,
                stats = OfflineUploadSessionStats(
                    settledAmountBgn = request.settledAmount,
                    acctRanges = acctRanges,
                    issuedInvoiceNumbers = listOf(
                        request.issuedInvoiceMin?.trim()?.takeIf { it.isNotEmpty() },
                        request.issuedInvoiceMax?.trim()?.takeIf { it.isNotEmpty() }
                    ).filterNotNull().distinct(),
                    receivedInvoiceCount = request.receivedInvoiceCount
                ),
                baseCurrencyCode = resolveBaseCurrencyCode()
            ),
            messageSource = "fastpos"
        )
        val fallback = api.insertApplicationLog(appLog)
        if (fallback.isSuccessful) return
        // If both calls fail, a 404 from the sync-log endpoint gives a message naming that
        // endpoint; otherwise the HTTP code and error body.
        val message = if (response.code() == 404) {
            "обновете Мениджъра (липсва /api/proxy/offline/sync-log)"
        } else {
            val failed = if (!response.isSuccessful) response else fallback
            "HTTP ${failed.code()}: ${failed.errorBody()?.string().orEmpty()}"
        }
        throw IllegalStateException(message)
    }

    suspend fun clearReportsSessionAfterUpload() {
        // Same steps as refreshReportsSessionAfterSync: drop cached reports, start a new session
        // now and delete SENT rows.
        val sessionStartedAtMillis = System.currentTimeMillis()
        OfflineMasterDataCache.clearReportsCache(context)
        OfflineMasterDataCache.setReportsSessionStart(context, sessionStartedAtMillis)
        dao.deleteSentOutbox()
    }

    private suspend fun remapPartnerIdInPendingOutbox(localId: Int, serverId: Int) {
        // Only negative local ids and positive server ids are remapped.
        if (localId >= 0 || serverId <= 0) return
        dao.pendingOutboxOrdered()
            .filter { it.status != "SENT" }
            .forEach { op ->
                val updated = remapPartnerIdInPayload(op.kind, op.payloadJson, localId, serverId)
                // A payload is written back only when remapping changed it.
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
        return when (kind) {
            "PARTNER" -> payloadJson
            "INVOICE" -> {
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
                // Any other kind is parsed as a list of operation rows; each row with the local id
                // gets the server id.
                val ops = gson.fromJson<List<CreateOperationDTO>>(payloadJson, opType)
                    ?: return payloadJson
                if (ops.none { (it.partnerId ?: 0) == localId }) return payloadJson
                gson.toJson(
                    ops.map { op ->
                        if ((op.partnerId ?: 0) == localId) op.copy(partnerId = serverId) else op
                    }
                )
            }
        }
    }

    private suspend fun repairSaleGoodIdsFromServerCatalog(
        rows: List<CreateOperationDTO>
    ): Pair<List<CreateOperationDTO>, String?> {
        // Only payloads whose first row has operation type 2 or 16 are checked; others pass
        // through.
        val firstRow = rows.firstOrNull() ?: return rows to null
        if (firstRow.operationType != 2 && firstRow.operationType != 16) {
            return rows to null
        }

        // Fetches up to 20000 items; a failed or empty answer leaves the rows as they are and the
        // upload continues.
        val items = runCatching { api.getItems(pageSize = 20000) }
            .getOrNull()
            ?.takeIf { it.isSuccessful }
            ?.body()
            ?.filterNot { it.deleted }
            .orEmpty()
        if (items.isEmpty()) {
            return rows to null
        }

        // The fetched catalog replaces the cached items before the rows are checked.
        OfflineMasterDataCache.writeItems(context, items)
        val itemsById = items.associateBy { it.id }
        // Each barcode maps to the first item that has it.
        val itemsByExplicitBarcode = buildMap<String, ItemDTO> {
            items.forEach { item ->
                listOfNotNull(item.barcode, item.barcode2, item.barcode3)
                    .mapNotNull { it.trim().takeIf { code -> code.isNotEmpty() } }
                    .forEach { putIfAbsent(it, item) }
            }
        }
        var changed = false
        val repairedRows = rows.map { row ->
            if (row.goodId in itemsById) return@map row
            // Rows whose goodId exists on the server are kept; others are matched by their first
            // non-blank barcode, then by catalog1 ignoring case.
            val barcode = listOfNotNull(row.goodBarcode1, row.goodBarcode2, row.goodBarcode3)
                .map { it.trim() }
                .firstOrNull { it.isNotEmpty() }
            val serverItem = barcode?.let(itemsByExplicitBarcode::get)
                ?: row.goodCatalog1?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { catalog ->
                        items.firstOrNull { it.catalog1?.trim().equals(catalog, ignoreCase = true) }
                    }
            if (serverItem == null || serverItem.id == row.goodId) return@map row
            changed = true
            row.copy(goodId = serverItem.id)
        }

        // Every row must then name a server item with a VAT rate above 0.0001 or a non-blank VAT
        // group; the first row that fails returns a message that stops the upload.
        for (repairedRow in repairedRows) {
            val item = itemsById[repairedRow.goodId]
            val stockName = repairedRow.goodName?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: item?.name?.takeIf { it.isNotBlank() }
                ?: "ID ${repairedRow.goodId}"

            if (item == null) {
                return repairedRows to
                    "Стока „$stockName“ (ID ${repairedRow.goodId}) липсва в Microinvest. " +
                    "Обновете каталога в приложението или коригирайте стоката в Склад Pro."
            }

            val vatRatePercent = item.vatRatePercent
            val hasSupportedVatGroup = (vatRatePercent != null && vatRatePercent > 0.0001) ||
                !item.vatGroup.isNullOrBlank()
            if (!hasSupportedVatGroup) {
                return repairedRows to
                    "На стока „$stockName“ (ID ${repairedRow.goodId}) липсва ДДС група в Microinvest. " +
                    "Задайте данъчна група в Склад Pro и опитайте отново."
            }
        }

        // The original list is returned when nothing was remapped, so the caller can tell by
        // equality whether the payload changed.
        return (if (changed) repairedRows else rows) to null
    }

    private fun repairSalePayloadFromLocalCatalog(
        rows: List<CreateOperationDTO>,
        lotsByItemOverride: Map<Int, List<StoreDTO>>? = null
    ): List<CreateOperationDTO> {
        val firstRow = rows.firstOrNull() ?: return rows
        if (firstRow.operationType != 2 && firstRow.operationType != 16) {
            return rows
        }

        // The work mode decides between lotless and lot repair for every row.
        val workMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getInt("work_mode", 0)
        val itemsById = OfflineMasterDataCache.readItems(context).associateBy { it.id }
        // Server lots fetched by the caller replace the cached lots.
        val lotsByItem = lotsByItemOverride ?: OfflineMasterDataCache.readStoreLotsByItem(context)
        return rows.map { row -> repairSaleRowFromLocalCatalog(row, workMode, itemsById, lotsByItem) }
    }

    private fun repairSaleRowFromLocalCatalog(
        row: CreateOperationDTO,
        workMode: Int,
        itemsById: Map<Int, ItemDTO>,
        lotsByItem: Map<Int, List<StoreDTO>>
    ): CreateOperationDTO {
        // Stocked lots are those with a quantity above 1e-9; lot modes can also fall back to all
        // lots of the item.
        val lots = lotsByItem[row.goodId].orEmpty().filter { (it.quantity ?: 0.0) > 1e-9 }
        // Work modes 0 and 1 pick a stocked lot by price; other modes resolve the lot against the server lots.
        val bestLot = if (workMode == 0 ||
            workMode == 1
        ) {
            // Takes the first stocked lot with the row's price, else the first stocked lot.
            lots.firstOrNull { kotlin.math.abs((it.price ?: 0.0) - row.priceIn) < 1e-6 } ?: lots.firstOrNull()
        } else {
            findServerLotForSaleRepair(row, lots, lotsByItem[row.goodId].orEmpty())
        }

        if (bestLot != null) {
            // The row's priceIn is replaced by the chosen lot's price when they differ by more
            // than 1e-6.
            val lotSellingPrice = bestLot.price ?: 0.0
            val repairedPriceRow = if (kotlin.math.abs(row.priceIn - lotSellingPrice) > 1e-6) {
                row.copy(priceIn = lotSellingPrice)
            } else {
                row
            }
            if (workMode == 0 ||
                workMode == 1
            ) {
                // Lotless modes send an empty lot with the chosen lot id, or 1.
                return repairedPriceRow.copy(lot = "", lotId = bestLot.lotId ?: 1)
            }
            // Lot modes send the lot name or "NA", a positive lot id or 1, and fill lot details
            // the row lacks from the chosen lot.
            return repairedPriceRow.copy(
                lot = bestLot.lot?.trim()?.takeIf { it.isNotBlank() } ?: "NA",
                lotId = bestLot.lotId?.takeIf { it > 0 } ?: 1,
                lotEndDate = row.lotEndDate ?: bestLot.endDate,
                lotSerialNo = row.lotSerialNo ?: bestLot.serialNumber,
                lotProductionDate = row.lotProductionDate ?: bestLot.productionDate,
                storageLocation = row.storageLocation ?: bestLot.storageLocation
            )
        }

        // In lot modes a row with no matching lot is sent unchanged.
        if (workMode != 0 &&
            workMode != 1
        ) {
            return row
        }

        // A lotless row without a stocked lot takes the item's last delivery price, else its
        // priceIn, when that differs; a row with zero price keeps it.
        val priceRepairedRow = if (row.priceIn > 1e-9) {
            val lastDeliveryPriceIn = itemsById[row.goodId]?.lastDeliveryPriceIn?.takeIf { it > 1e-9 }
                ?: itemsById[row.goodId]?.priceIn?.takeIf { it > 1e-9 }
            if (lastDeliveryPriceIn != null && kotlin.math.abs(row.priceIn - lastDeliveryPriceIn) > 1e-6) {
                row.copy(priceIn = lastDeliveryPriceIn)
            } else {
                row
            }
        } else {
            row
        }
        // In lotless modes an "NA" lot becomes empty.
        return if (priceRepairedRow.lot?.trim()?.equals("NA", ignoreCase = true) == true) {
            priceRepairedRow.copy(lot = "", lotId = priceRepairedRow.lotId?.takeIf { it > 0 } ?: 1)
        } else {
            priceRepairedRow
        }
    }

    private fun findServerLotForSaleRepair(
        row: CreateOperationDTO,
        stockedLots: List<StoreDTO>,
        allLots: List<StoreDTO>
    ): StoreDTO? {
        // Tries an exact lot match, then a match on lot, price, dates, serial and storage
        // location, first among stocked lots and then among all lots.
        fun fromList(list: List<StoreDTO>): StoreDTO? {
            list.firstOrNull { localStoreLotMatches(it, row) }?.let { return it }
            list.firstOrNull { storeLotMatchesSaleIdentity(it, row) }?.let { return it }
            return null
        }
        fromList(stockedLots)?.let { return it }
        fromList(allLots)?.let { return it }

        // Last resort: stocked lots with the same lot name and id, preferring the same price with
        // enough quantity, then enough quantity, then the first one.
        val wantLot = row.lot.trim().ifBlank { "NA" }
        val wantLotId = row.lotId?.takeIf { it > 0 } ?: 1
        val need = kotlin.math.abs(row.qtty)
        val sameCell = stockedLots.filter { sameLotIdentity(wantLot, wantLotId, it) }
        if (sameCell.isEmpty()) return null
        sameCell
            .firstOrNull { kotlin.math.abs((it.price ?: 0.0) - row.priceIn) < 1e-6 && (it.quantity ?: 0.0) + 1e-9 >= need }
            ?.let { return it }
        sameCell.firstOrNull { (it.quantity ?: 0.0) + 1e-9 >= need }?.let { return it }
        return sameCell.firstOrNull()
    }

    private fun sameLotIdentity(wantLot: String, wantLotId: Int, dto: StoreDTO): Boolean {
        // Blank lots compare as "NA" and missing or non-positive lot ids as 1.
        val lot = dto.lot.orEmpty().trim().ifBlank { "NA" }
        if (!lot.equals(wantLot, ignoreCase = true)) return false
        val lid = dto.lotId?.takeIf { it > 0 } ?: 1
        return lid == wantLotId
    }

    private fun storeLotMatchesSaleIdentity(store: StoreDTO, row: CreateOperationDTO): Boolean {
        val rl = row.lot.trim().ifBlank { "NA" }
        val sl = store.lot.orEmpty().trim().ifBlank { "NA" }
        if (!rl.equals(sl, ignoreCase = true)) return false
        if (kotlin.math.abs((store.price ?: 0.0) - row.priceIn) >= 1e-6) return false
        // Dates are compared by their first 10 characters (the date part).
        fun normDate(v: String?) = v?.trim().orEmpty().take(10)
        val rd = normDate(row.lotEndDate)
        val sd = normDate(store.endDate)
        if (rd != sd && (rd.isNotEmpty() || sd.isNotEmpty())) return false
        val rs = row.lotSerialNo.orEmpty().trim()
        val ss = store.serialNumber.orEmpty().trim()
        if (rs != ss && (rs.isNotEmpty() || ss.isNotEmpty())) return false
        // Storage location has to match too, which localStoreLotMatches doesn't check.
        val rw = row.storageLocation.orEmpty().trim()
        val sw = store.storageLocation.orEmpty().trim()
        return rw == sw || (rw.isEmpty() && sw.isEmpty())
    }

    /**
     * Returns null instead of throwing for a non-positive object, a failed response or an
     * exception, so the caller falls back to cached lots.
     */
    private suspend fun fetchStoreLotsFromServer(objectId: Int): Map<Int, List<StoreDTO>>? {
        if (objectId <= 0) return null
        return try {
            val r = api.getStore(objectId, 50_000)
            if (!r.isSuccessful) null else r.body().orEmpty().groupBy { it.itemId }
        } catch (err: Throwable) {
            Log.w(TAG, "fetchStoreLotsFromServer: ${err.message}")
            null
        }
    }

    private suspend fun refreshLocalStoreFromServer(objectId: Int) {
        if (objectId <= 0) return
        try {
            val r = api.getStore(objectId, 50_000)
            if (r.isSuccessful) {
                val list = r.body().orEmpty()
                // Per-item quantities are summed over all lots, and both caches are replaced from
                // the same response.
                val map = list.groupBy { it.itemId }
                    .mapValues { (_, rows) -> rows.sumOf { row -> row.quantity ?: 0.0 } }
                val byItem = list.groupBy { it.itemId }
                OfflineMasterDataCache.writeStoreMap(context, map)
                OfflineMasterDataCache.writeStoreLotsByItem(context, byItem)
            }
        } catch (err: Throwable) {
            Log.w(TAG, "refreshLocalStoreFromServer: ${err.message}")
        }
    }

    /**
     * Заменя локалния номер [clientAcct] със [serverAcct] в документите с указания [operationType]
     * на всички PENDING/ERROR SETTLEMENT редове в offline_outbox.
     */
    private suspend fun remapPendingSettlementsForOperation(operationType: Int, clientAcct: Int, serverAcct: Int) {
        // Nothing happens unless all three values are positive and the numbers differ.
        if (operationType <= 0 || clientAcct <= 0 || serverAcct <= 0 || clientAcct == serverAcct) return
        val candidates = dao.outboxByKinds(listOf("SETTLEMENT"))
            .filter { it.status == "PENDING" || it.status == "ERROR" }
        for (row in candidates) {
            val dto = gson.fromJson(
                row.payloadJson,
                SettlePaymentsRequestDTO::class.java
            ) ?: continue
            val docs = dto.documents
            if (docs.isEmpty()) {
                continue
            }
            val containsLocal = docs.any { d ->
                d.operationType == operationType && d.documentNumber == clientAcct
            }
            if (!containsLocal) {
                continue
            }
            val newDocs = docs.map { d ->
                if (d.operationType == operationType && d.documentNumber == clientAcct) {
                    d.copy(documentNumber = serverAcct)
                } else {
                    d
                }
            }
            val patched = dto.copy(documents = newDocs)
            dao.updateOutboxPayload(row.id, gson.toJson(patched))
        }
    }

    /**
     * Проверява, че всеки документ от заявката за разплащане е качен. Връща съобщение за грешка
     * за първия некачен документ или null, ако всичко е ок.
     */
    private suspend fun validateSettlementRequest(req: SettlePaymentsRequestDTO): String? {
        // Documents with a non-positive type or number are not checked.
        for (d in req.documents) {
            if (d.operationType <= 0 || d.documentNumber <= 0) {
                continue
            }
            val ok = isOperationDocumentUploaded(d.operationType, d.documentNumber)
            if (!ok) {
                return "Документ № ${d.documentNumber} (OperType ${d.operationType}) не е качен в Microinvest. " +
                    "Премахнете разплащането или качете операцията първо."
            }
        }
        return null
    }

    /**
     * Проверява дали в outbox има изпратен (SENT) ред от вида на операцията, чийто сървърен
     * или локален номер съвпада с [documentNumber].
     */
    private suspend fun isOperationDocumentUploaded(operationType: Int, documentNumber: Int): Boolean {
        // Looks for a SENT entry of the document's outbox kind whose server or client number
        // equals the given one.
        val kind = OfflineOutboxKind.fromOperationType(operationType)
        val st = dao.outboxByKinds(listOf(kind.name))
        return st.any { e ->
            e.status == "SENT" &&
                (e.serverAcct == documentNumber || e.clientAcct == documentNumber)
        }
    }

    /**
     * Изпраща към бекенда всички запазени цени за дадената доставка и след това ги изтрива от кеша.
     */
    private suspend fun pushPendingSalePriceUpdatesForDelivery(clientAcct: Int) {
        val map = OfflineMasterDataCache.readPendingSalePriceUpdates(context)
        // Updates queued for other deliveries stay in the cache.
        val list = map[clientAcct].orEmpty()
        if (list.isEmpty()) return
        for (pu in list) {
            try {
                val r = api.updateItemSalePrice(
                    UpdateSalePriceRequestDTO(
                        itemId = pu.itemId,
                        objectPriceGroup = pu.objectPriceGroup,
                        price = pu.newPrice
                    )
                )
                if (!r.isSuccessful) {
                    val err = r.errorBody()?.string().orEmpty()
                    Log.w("OfflineSync", "update-sale-price item=${pu.itemId} → HTTP ${r.code()} $err")
                }
            } catch (e: Exception) {
                Log.w("OfflineSync", "update-sale-price item=${pu.itemId}: ${e.message}")
            }
        }
        // The cached updates for this delivery are removed after one attempt each, whether or not
        // the server accepted them.
        OfflineMasterDataCache.removePendingSalePriceUpdates(context, clientAcct)
    }

    /**
     * Turns one outbox entry into a server call and classifies the outcome; uploadPending marks
     * the entry afterwards.
     */
    private suspend fun uploadOutboxEntry(entry: OfflineOutboxEntity): OutboxUploadAttempt {
        return try {
            when (entry.kind) {
                "FISCAL_ECR" -> {
                    // An unparsable payload becomes a Failure rather than an exception.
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
                        // A delivery invoice the server already has counts as received, so the
                        // entry is marked sent.
                        if (OfflineSyncErrorMessage.isDeliveryInvoiceAlreadyRegisteredError(err)) {
                            OutboxUploadAttempt.Success(entry, 0, deliveryInvoiceReceived = true)
                        } else {
                            OutboxUploadAttempt.Failure(entry, "Доставна фактура: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                        }
                    } else {
                        OutboxUploadAttempt.Success(entry, 0, deliveryInvoiceReceived = true)
                    }
                }
                "INVOICE" -> {
                    val payload = gson.fromJson(entry.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                    val requestBody = payload?.request
                    if (payload == null || requestBody == null || payload.invoiceNumber.isBlank()) {
                        OutboxUploadAttempt.Failure(entry, "Фактура: празен payload", "Празен invoice payload")
                    } else {
                        val resolved = resolveInvoiceRequestForUpload(requestBody)
                        // The queued number and the current gap setting are added at upload time.
                        val finalBody = resolved.copy(
                            requestedInvoiceNumber = payload.invoiceNumber,
                            allowInvoiceNumberGap = isAllowOfflineNumberGapsEnabled()
                        )
                        val resp = api.createInvoice(finalBody)
                        if (resp.isSuccessful) {
                            OutboxUploadAttempt.Success(entry, 0, invoiceNumber = payload.invoiceNumber.trim())
                        } else {
                            val err = resp.errorBody()?.string().orEmpty()
                            // A sale that is already invoiced counts as success with the queued
                            // number.
                            if (OfflineSyncErrorMessage.isSaleAlreadyInvoicedError(err)) {
                                OutboxUploadAttempt.Success(entry, 0, invoiceNumber = payload.invoiceNumber.trim())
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
                            requestedCreditNoteNumber = payload.creditNoteNumber,
                            allowCreditNoteNumberGap = isAllowOfflineNumberGapsEnabled()
                        )
                        val resp = api.createCreditNote(finalBody)
                        if (resp.isSuccessful) {
                            OutboxUploadAttempt.Success(entry, 0, creditNoteNumber = payload.creditNoteNumber.trim())
                        } else {
                            val errBody = resp.errorBody()?.string().orEmpty()
                            // A credit note that is already issued counts as success with the
                            // queued number.
                            if (OfflineSyncErrorMessage.isCreditNoteAlreadyIssuedError(errBody)) {
                                OutboxUploadAttempt.Success(entry, 0, creditNoteNumber = payload.creditNoteNumber.trim())
                            } else {
                                OutboxUploadAttempt.Failure(entry, "КИ фактура: HTTP ${resp.code()}", "HTTP ${resp.code()}: $errBody")
                            }
                        }
                    }
                }
                "SETTLEMENT" -> {
                    val body = gson.fromJson(entry.payloadJson, SettlePaymentsRequestDTO::class.java)
                        ?: return OutboxUploadAttempt.Failure(entry, "Разплащане: празен payload", "Празен settlement payload")
                    // A settlement is sent only when every paid document was uploaded; otherwise
                    // the entry fails with the message from validateSettlementRequest.
                    val issue = validateSettlementRequest(body)
                    if (issue != null) {
                        OutboxUploadAttempt.Failure(entry, "Разплащане: $issue", issue)
                    } else {
                        val resp = api.settlePayments(body)
                        if (!resp.isSuccessful) {
                            val err = resp.errorBody()?.string().orEmpty()
                            OutboxUploadAttempt.Failure(entry, "Разплащане: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                        } else {
                            // The settled amount is added to the session total.
                            OutboxUploadAttempt.Success(entry, 0, settledAmountDelta = body.amount)
                        }
                    }
                }
                "PARTNER" -> {
                    val payload = gson.fromJson(entry.payloadJson, OfflinePartnerOutboxPayload::class.java)
                    val requestBody = payload?.request
                    // A local id of zero or more is treated as an empty payload.
                    if (payload == null || requestBody == null || payload.localPartnerId >= 0) {
                        OutboxUploadAttempt.Failure(entry, "Партньор: празен payload", "Празен partner payload")
                    } else {
                        val resp = api.createPartner(requestBody)
                        if (!resp.isSuccessful) {
                            val err = resp.errorBody()?.string().orEmpty()
                            OutboxUploadAttempt.Failure(entry, "Партньор: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                        } else {
                            val partner = resp.body()?.partner
                            if (partner == null || partner.id <= 0) {
                                OutboxUploadAttempt.Failure(entry, "Партньор: празен отговор", "Празен отговор при създаване на партньор")
                            } else {
                                // Later queued payloads and the partner cache switch to the server
                                // id before the entry is reported as sent.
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
                        // The action is compared in upper case.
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
            // Operation payloads are parsed as rows; an empty list fails with the client number in
            // the message.
            val itemsType = object : com.google.gson.reflect.TypeToken<List<CreateOperationDTO>>() {}.type
            val rawItems = gson.fromJson<List<CreateOperationDTO>>(entry.payloadJson, itemsType).orEmpty()
            if (rawItems.isEmpty()) {
                OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: празен payload", "Празен payload")
            } else {
                val op0 = rawItems.firstOrNull()
                val opType = op0?.operationType
                val sourceObjId = op0?.objectId?.takeIf { it > 0 }
                // Operation types 2 and 16 take the source store lots into account when repairing the payload.
                val needRepairSrc = (opType == 2 || opType == 16) && sourceObjId != null
                // Server lots are fetched only for types 2 and 16 with an object id; a failed
                // fetch gives null, and the cached lots are used.
                val srcObjLots = if (needRepairSrc) {
                    fetchStoreLotsFromServer(sourceObjId!!)
                } else {
                    null
                }
                val (itemsStrict, strictErr) = repairSaleGoodIdsFromServerCatalog(rawItems)
                if (strictErr != null) {
                    OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: $strictErr", strictErr)
                } else {
                    val items = repairSalePayloadFromLocalCatalog(itemsStrict, srcObjLots)
                    // Repaired rows are saved into the entry before the request, so a later retry
                    // sends the repaired version.
                    if (items != itemsStrict) {
                        dao.updateOutboxPayload(entry.id, gson.toJson(items))
                    } else if (itemsStrict != rawItems) {
                        dao.updateOutboxPayload(entry.id, gson.toJson(itemsStrict))
                    }
                    val resp = api.createOperation(items)
                    if (!resp.isSuccessful) {
                        val err = runCatching { resp.errorBody()?.string().orEmpty() }.getOrDefault("")
                        val cridDup = items.firstOrNull()?.clientOpId?.trim()
                        // Without a client operation id or client number, a rejected request is a
                        // failure.
                        if (cridDup.isNullOrEmpty() || entry.clientAcct <= 0) {
                            OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                        } else if (OfflineSyncErrorMessage.isRequestedAcctAlreadyExistsError(err)) {
                            // Номерът може вече да е записан — не считаме това за отказ.
                            if (opType == 1 || opType == 42) {
                                pushPendingSalePriceUpdatesForDelivery(entry.clientAcct)
                            }
                            // The server already holds this number, so the entry is finished with
                            // the client number as its server number; for types 1 and 42 the
                            // queued sale price updates are pushed first.
                            OutboxUploadAttempt.Success(entry, serverAcct = entry.clientAcct)
                        } else {
                            OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: HTTP ${resp.code()}", "HTTP ${resp.code()}: $err")
                        }
                    } else {
                        val body = resp.body()?.string().orEmpty()
                        // The server number is read from document_number, then acct; a missing
                        // field or parse error keeps the client number.
                        val acctCache = runCatching {
                            val json = gson.fromJson(body, JsonObject::class.java)
                            val fromDoc = json?.get("document_number")?.asInt
                                ?: json?.get("acct")?.asInt
                            fromDoc ?: entry.clientAcct
                        }.getOrElse { entry.clientAcct }
                        if (opType == 1 || opType == 42) {
                            pushPendingSalePriceUpdatesForDelivery(entry.clientAcct)
                        }
                        OutboxUploadAttempt.Success(entry, serverAcct = acctCache)
                    }
                }
            }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of recording an error.
            throw e
        } catch (e: Exception) {
            // Network-type interruptions leave the entry pending; other exceptions become a
            // Failure with the client number.
            if (OfflineSyncErrorMessage.isTransientSyncInterruption(e)) {
                OutboxUploadAttempt.TransientInterruption(
                    entry,
                    "Връзката с Мениджъра прекъсна (${e.message ?: "timeout/мрежа"})."
                )
            } else {
                OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: ${e.message}", e.message ?: "Грешка")
            }
        }
    }

    // Uploads pending outbox entries in order and stops at the first failure or transient interruption.
    suspend fun uploadPending(
        onProgress: ((OfflineSyncProgress) -> Unit)? = null
    ): UploadResult = coroutineScope {
        // The pending list is read once; each entry is read again before upload and skipped if it
        // is gone or already SENT.
        val pending = dao.pendingOutboxOrdered()
        if (pending.isEmpty()) {
            onProgress?.invoke(
                OfflineSyncProgress(
                    step = 1,
                    totalSteps = 1,
                    message = "Няма документи за качване",
                    pendingCounts = OfflinePendingCounts.ZERO
                )
            )
            return@coroutineScope UploadResult(0, emptyList())
        }
        val total = pending.size
        // Per-kind counts for the progress display, lowered as entries succeed.
        var progressCounts = OfflinePendingCounts.fromPendingEntries(pending)
        val doneCount = AtomicInteger(0)
        val lock = Mutex()
        val errors = mutableListOf<String>()
        val partnerIds = linkedSetOf<Int>()
        val createdInvoiceNumbers = mutableListOf<String>()
        val kindRanges = mutableMapOf<OfflineOutboxKind, IntRange>()
        val deliveryOperationAcctRanges = mutableMapOf<Int, IntRange>()
        // Kinds that are not numbered operations; they get no number ranges and no settlement
        // remapping.
        val nonOperationKinds = setOf(
            OfflineOutboxKind.SETTLEMENT,
            OfflineOutboxKind.FISCAL_ECR,
            OfflineOutboxKind.INVOICE,
            OfflineOutboxKind.CREDIT_NOTE_INVOICE,
            OfflineOutboxKind.DELIVERY_INVOICE,
            OfflineOutboxKind.PARTNER,
            OfflineOutboxKind.FAVORITE
        )
        var uploaded = 0
        var transientInterrupted = false
        var abortedDueToUploadFailure = false
        var totalSettledAmount = 0.0
        var deliveryInvoiceCount = 0

        // Widens the kind's range to include the number. Example: range 5..9 and number 12 gives
        // 5..12.
        fun bumpRange(map: MutableMap<OfflineOutboxKind, IntRange>, kind: OfflineOutboxKind, acct: Int) {
            val current = map[kind]
            map[kind] = if (current == null) {
                IntRange(acct, acct)
            } else {
                IntRange(minOf(current.first, acct), maxOf(current.last, acct))
            }
        }

        fun bumpOperationRange(map: MutableMap<Int, IntRange>, op: Int, acct: Int) {
            val current = map[op]
            map[op] = if (current == null) {
                IntRange(acct, acct)
            } else {
                IntRange(minOf(current.first, acct), maxOf(current.last, acct))
            }
        }

        fun emitProgress(message: String) {
            onProgress?.invoke(
                OfflineSyncProgress(
                    step = doneCount.get().coerceAtMost(total),
                    totalSteps = total,
                    message = message,
                    pendingCounts = progressCounts
                )
            )
        }

        for (summary in pending) {
            val entry = dao.getOutboxEntry(summary.id) ?: continue
            if (entry.status == "SENT") continue

            // Entries are sent one at a time in queue order.
            when (val attempt = uploadOutboxEntry(entry)) {
                is OutboxUploadAttempt.Success -> {
                    lock.withLock {
                        val sent = attempt.entry
                        // The entry is marked SENT with the server number first; the rest of this
                        // block updates caches, queued payloads and session stats.
                        dao.markOutboxSent(sent.id, attempt.serverAcct)
                        val kind = runCatching { OfflineOutboxKind.valueOf(sent.kind) }.getOrNull()
                        // After deliveries, stornos and credits the local stock cache is replaced
                        // from the server.
                        if (kind == OfflineOutboxKind.DELIVERY ||
                            kind == OfflineOutboxKind.STORNO ||
                            kind == OfflineOutboxKind.CREDIT
                        ) {
                            val operationObjectId = resolveObjectIdForOutboxEntry(sent)
                            refreshLocalStoreFromServer(operationObjectId)
                        }
                        // Settlements that named the client number now point at the server number,
                        // or at the client number when the server returned none.
                        if (kind != null && kind !in nonOperationKinds && sent.clientAcct > 0) {
                            val remapServerAcct = attempt.serverAcct.takeIf { it > 0 } ?: sent.clientAcct
                            remapPendingSettlementsForOperation(
                                operationType = sent.operationType,
                                clientAcct = sent.clientAcct,
                                serverAcct = remapServerAcct
                            )
                        }
                        // A server number above the client one also moves the local counter.
                        // Example: client 15 stored as 17 moves next to at least 18.
                        if (attempt.serverAcct > sent.clientAcct && attempt.serverAcct > 0 && sent.operationType > 0) {
                            val counterObjectId = resolveObjectIdForOutboxEntry(sent)
                            advanceAcctCounterAfterServerAcct(sent.operationType, counterObjectId, attempt.serverAcct)
                        }
                        uploaded += 1
                        progressCounts = progressCounts.decrementKind(sent.kind)
                        totalSettledAmount += attempt.settledAmountDelta
                        attempt.invoiceNumber?.takeIf { it.isNotEmpty() }?.let { createdInvoiceNumbers.add(it) }
                        attempt.creditNoteNumber?.takeIf { it.isNotEmpty() }?.let { createdInvoiceNumbers.add(it) }
                        if (attempt.deliveryInvoiceReceived) {
                            deliveryInvoiceCount += 1
                        }
                        if (kind == OfflineOutboxKind.FAVORITE) {
                            val favoritePayload = gson.fromJson(sent.payloadJson, OfflineFavoriteOutboxPayload::class.java)
                            favoritePayload?.request?.partnerId?.takeIf { it > 0 }?.let { partnerIds.add(it) }
                        }
                        if (kind != null && kind !in nonOperationKinds) {
                            // The range uses the larger of client and server numbers. Example:
                            // client 15 with server 17 gives 17; server 0 gives 15.
                            val effectiveAcct = when {
                                attempt.serverAcct > 0 && sent.clientAcct > 0 -> maxOf(sent.clientAcct, attempt.serverAcct)
                                attempt.serverAcct > 0 -> attempt.serverAcct
                                else -> sent.clientAcct
                            }
                            if (effectiveAcct > 0) {
                                bumpRange(kindRanges, kind, effectiveAcct)
                            }
                            if (sent.operationType > 0 && effectiveAcct > 0) {
                                bumpOperationRange(deliveryOperationAcctRanges, sent.operationType, effectiveAcct)
                            }
                        }
                    }
                    val done = doneCount.incrementAndGet()
                    emitProgress("Качено $done/$total")
                }
                is OutboxUploadAttempt.TransientInterruption -> {
                    lock.withLock {
                        transientInterrupted = true
                        errors.add(attempt.message)
                    }
                    val done = doneCount.incrementAndGet()
                    emitProgress("Качено $done/$total")
                    // The loop stops at the first interruption; later entries wait for the next
                    // run.
                    abortedDueToUploadFailure = true
                    break
                }
                is OutboxUploadAttempt.Failure -> {
                    lock.withLock {
                        // A failure whose message looks like a network interruption leaves the
                        // entry pending instead of marking it ERROR.
                        if (OfflineSyncErrorMessage.isTransientSyncInterruption(attempt.outboxError) ||
                            OfflineSyncErrorMessage.isTransientSyncInterruption(attempt.message)
                        ) {
                            transientInterrupted = true
                        } else {
                            dao.markOutboxError(attempt.entry.id, attempt.outboxError)
                        }
                        errors.add(attempt.message)
                    }
                    val done = doneCount.incrementAndGet()
                    emitProgress("Качено $done/$total")
                    abortedDueToUploadFailure = true
                    // Later entries are not tried after a failure, so queue order is kept.
                    break
                }
            }
        }

        when {
            transientInterrupted -> emitProgress(
                "Синхронизацията е прекъсната ($uploaded/$total). " +
                    "Документите остават в опашката — опитайте отново."
            )
            abortedDueToUploadFailure -> emitProgress(
                "Качването е спряно при грешка ($uploaded/$total качени). " +
                    "Останалите документи изчакват."
            )
            else -> emitProgress("Качването приключи ($uploaded/$total).")
        }

        // Partners with uploaded favorite changes get their markers reloaded; failures are only
        // logged.
        if (partnerIds.isNotEmpty()) {
            emitProgress("Обновяване на Любими след качване…")
            runCatching {
                refreshPartnerItemMarkersForPartners(partnerIds)
            }.onFailure { error ->
                Log.w("OfflineSync", "refresh favorites after upload: ${error.message}")
            }
        }

        val stats = OfflineUploadSessionStats(
            settledAmountBgn = totalSettledAmount,
            acctRanges = kindRanges.toMap(),
            opAcctRanges = deliveryOperationAcctRanges.toMap(),
            issuedInvoiceNumbers = createdInvoiceNumbers.toList(),
            receivedInvoiceCount = deliveryInvoiceCount
        )
        // networkInterrupted carries the transient flag, which runFullSync checks before
        // downloading.
        return@coroutineScope UploadResult(uploaded, errors, stats, transientInterrupted)
    }

    suspend fun downloadSyncPack(
        objectId: Int,
        userId: Int,
        onProgress: ((OfflineSyncProgress) -> Unit)? = null
    ): OfflineSyncPackDTO {
        lastDownloadUsedLegacyFallback = false
        onProgress?.invoke(
            OfflineSyncProgress(0, 1, "Изтегляне на данни от Мениджъра…")
        )
        val resp = api.getOfflineSyncPack(objectId, userId, 1)
        val pack = when {
            // Server without the sync-pack endpoint: use the legacy download instead.
            resp.code() == 404 -> {
                lastDownloadUsedLegacyFallback = true
                downloadSyncPackLegacyFallback(objectId, userId, onProgress)
            }
            !resp.isSuccessful ->
                throw IllegalStateException("HTTP ${resp.code()}: ${resp.errorBody()?.string().orEmpty()}")
            else -> resp.body() ?: throw IllegalStateException("Празен sync-pack от сървъра.")
        }
        // An ok=false pack from either source stops the download with the server's error or a
        // generic message.
        if (!pack.ok) {
            throw IllegalStateException(pack.error ?: "Sync-pack неуспешен.")
        }
        onProgress?.invoke(OfflineSyncProgress(1, 1, "Запис локално…"))
        // The pack is applied before it is returned, so callers see local data that matches it.
        applyDownloadedPack(objectId, pack)
        return pack
    }

    /**
     * Applies a downloaded sync pack: caches the master data, updates the account counters
     * of [objectId], stores the sync metadata and refreshes the dependent caches.
     */
    private suspend fun applyDownloadedPack(objectId: Int, pack: OfflineSyncPackDTO) {
        // Open debts are reloaded from their own endpoint when possible, falling back to the
        // pack's list.
        val packForApply = pack.copy(openDebts = resolveOpenDebtsForSync(objectId, pack.openDebts))
        OfflineMasterDataCache.applySyncPack(context, packForApply)

        val entities = packForApply.acctCounters
            .mapNotNull { toAcctCounterEntity(it, objectId) }
        val pendingOutbox = dao.pendingOutboxCount()
        // With an empty outbox the server counters replace the local ones entirely; otherwise they
        // are aligned with pending numbers so no queued number is reused.
        val alignToServer = pendingOutbox == 0
        val entitiesComplete = resolveCompleteAcctCountersForObject(objectId, entities)
        if (alignToServer) {
            dao.replaceAcctCounters(entitiesComplete)
            OfflineMasterDataCache.saveAcctCountersSnapshot(
                context,
                entitiesComplete.map {
                    OfflineAcctCounterDTO(
                        it.operationType,
                        it.objectId,
                        maxOf(0, it.nextAcct - 1),
                        it.nextAcct,
                    )
                },
                packForApply.numberByObject,
            )
        } else {
            // Pending outbox entries exist: only align with the server counters and fill in missing types.
            applyAlignedServerCounters(objectId, packForApply.acctCounters, packForApply.numberByObject)
            val requiredTypes = requiredOfflineAcctOperTypes()
            val missingType = requiredTypes.filter { dao.getAcctCounter(it, objectId) == null }
            if (missingType.isNotEmpty()) {
                val fills = entitiesComplete.filter { it.operationType in missingType }
                if (fills.isNotEmpty()) {
                    dao.upsertAcctCounters(fills)
                }
            }
        }
        // Throws before sync metadata is written, so allocation stays blocked after a failed
        // counter sync.
        requireOfflineCountersReady(objectId)
        // Recording the download time is what allows offline allocation afterwards; other metadata
        // fields of this new entity keep their defaults.
        dao.upsertSyncMeta(
            OfflineSyncMetaEntity(
                lastDownloadAtEpochMs = System.currentTimeMillis(),
                dataGeneration = pack.dataGeneration,
                objectId = objectId,
                deliveryRequestsJson = gson.toJson(pack.deliveryRequests),
                customerOrdersJson = gson.toJson(pack.customerOrders),
            )
        )
        // Pending operations are applied again to the new stock cache, since the server has not
        // received them yet.
        reapplyPendingOutboxStockToCache()
        refreshFiscalUnpCounterAfterSync()
        try {
            // Marker refresh errors are logged and don't fail the sync.
            refreshPartnerItemMarkersAfterSync(packForApply) {}
        } catch (e: Throwable) {
            Log.w("OfflineSync", "refreshPartnerItemMarkersAfterSync: ${e.message}")
        }
    }

    private suspend fun resolveOpenDebtsForSync(
        objectId: Int,
        packDebts: List<LocalOpenDebt>
    ): List<LocalOpenDebt> {
        // A debt is valid with positive ids and an amount more than 0.01 away from zero.
        fun valid(debt: LocalOpenDebt): Boolean =
            debt.partnerId > 0 &&
                debt.operationType > 0 &&
                debt.documentNumber > 0 &&
                kotlin.math.abs(debt.openAmount) > OPEN_DEBT_EPSILON

        val fallbackPack = packDebts.filter { valid(it) }
        val fromApi = runCatching {
            val response = api.getOfflineOpenDebts(objectId)
            if (!response.isSuccessful) return@runCatching emptyList()
            val body = response.body().orEmpty()
            val valid = body.filter { valid(it) }
            // If the API returns rows but none are valid, the result is empty and the pack's list
            // is used.
            if (body.isNotEmpty() && valid.isEmpty()) emptyList() else valid
        }.getOrDefault(emptyList())

        return when {
            fromApi.isNotEmpty() -> fromApi
            fallbackPack.isNotEmpty() -> fallbackPack
            else -> emptyList()
        }
    }

    private suspend fun refreshFiscalUnpCounterAfterSync() {
        val prefs = context.getSharedPreferences("app_settings", 0)
        val userId = prefs.getInt("user_id", 0)
        // Needs a stored ECR id and a user id; errors from the refresh are caught and ignored.
        val ecrId = FiscalUnpLocalStore.readLastEcrId(context) ?: return
        if (userId <= 0) return
        runCatching {
            FiscalUnpAllocator.refreshFromServer(context, api, userId, ecrId)
        }
    }

    /** Повторно применить к локальным остаткам операции из outbox, которые ещё не отправлены. */
    private suspend fun reapplyPendingOutboxStockToCache() {
        val kinds = listOf(
            OfflineOutboxKind.SALE,
            OfflineOutboxKind.DELIVERY,
            OfflineOutboxKind.STORNO,
            OfflineOutboxKind.CREDIT
        )
        for (kind in kinds) {
            val pending = dao.outboxByKinds(listOf(kind.name)).filter { it.status != "SENT" }
            for (outbox in pending) {
                // Payloads that parse to nothing are skipped.
                val rows = parseOperationRows(outbox.payloadJson).orEmpty()
                if (rows.isEmpty()) continue
                applyLocalStockAfterOperation(rows)
            }
        }
    }

    // Legacy download of an offline sync pack: fetches each data set in turn,
    // reporting progress before every step.
    private suspend fun downloadSyncPackLegacyFallback(
        objectId: Int,
        userId: Int,
        onProgress: ((OfflineSyncProgress) -> Unit)? = null
    ): OfflineSyncPackDTO = coroutineScope {
        val names = listOf(
            "Стоки…",
            "Групи стоки…",
            "Партньори…",
            "Групи партньори…",
            "Обекти…",
            "Групи обекти…",
            "Потребители…",
            "Групи потребители…",
            "Склад…",
            "Ценови правила…",
            "Заявки за доставка…",
            "Клиентски поръчки…",
            "Номерация…"
        )
        val total = names.size
        var cur = 0
        // Reports the label with the count of steps finished before it, then counts it.
        suspend fun step(label: String) {
            onProgress?.invoke(OfflineSyncProgress(cur, total, "Legacy sync: $label"))
            cur++
        }

        // Delivery requests and customer orders cover today minus six days through tomorrow, in
        // ISO format.
        val from = LocalDate.now().minusDays(6).format(DateTimeFormatter.ISO_LOCAL_DATE)
        val to = LocalDate.now().plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE)

        step(names[0])
        val items = requireBody(api.getItems(pageSize = 20_000))
        step(names[1])
        val itemsGroups = requireBody(api.getItemsGroups())
        step(names[2])
        val partners = requireBody(api.getPartners(pageSize = 50_000))
        step(names[3])
        val partnersGroups = requireBody(api.getPartnersGroups())
        step(names[4])
        val locations = requireBody(api.getLocations())
        step(names[5])
        val locationsGroups = requireBody(api.getLocationGroups())
        step(names[6])
        val users = requireBody(api.getUsers())
        step(names[7])
        val usersGroups = requireBody(api.getUserGroups())
        step(names[8])
        // The legacy path loads at most 50000 store rows for the object.
        val store = requireBody(api.getStore(objectId, 50_000))

        step(names[9])
        // Price rules are optional: a failed response gives an empty list, while failures of the
        // required calls above throw.
        val priceRules = api.getActivePriceRules().body()?.rules.orEmpty()
            .map { OfflinePriceRuleDTO(it.id, it.name, it.formula, it.priority) }

        step(names[10])
        val deliveries = requireBody(
            api.getOperations(
                operationType = 12,
                dateFrom = from,
                dateTo = to,
                objectId = objectId,
                pageSize = 5_000
            )
        )

        step(names[11])
        val orders = requireBody(
            api.getOperations(
                operationType = 19,
                dateFrom = from,
                dateTo = to,
                objectId = objectId,
                pageSize = 5_000
            )
        )

        step(names[12])
        val counters = computeAcctCountersFallback(objectId)

        // Open debts and base currency are optional too; failures give an empty list and "EUR".
        val openDebts = try {
            val resp = api.getOfflineOpenDebts(objectId = objectId)
            if (resp.isSuccessful) resp.body() ?: emptyList() else emptyList()
        } catch (e: Throwable) { emptyList() }

        val baseCurrency = try {
            val resp = api.getBaseCurrency()
            if (resp.isSuccessful) resp.body()?.currency?.trim().orEmpty() else ""
        } catch (e: Throwable) { "" }
        val effectiveCurrency = baseCurrency.ifBlank { "EUR" }

        val intPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // The work mode comes from app_settings, not from the server.
        val userWorkMode = intPrefs.getInt("work_mode", 0)

        OfflineSyncPackDTO(
            ok = true,
            syncedAt = Instant.now().toString(),
            objectId = objectId,
            workMode = userWorkMode,
            acctCounters = counters,
            items = items,
            itemGroups = itemsGroups,
            partners = partners,
            partnerGroups = partnersGroups,
            locations = locations,
            locationGroups = locationsGroups,
            users = users,
            userGroups = usersGroups,
            store = store,
            priceRules = priceRules,
            deliveryRequests = deliveries,
            customerOrders = orders,
            referenceDays = 7,
            baseCurrency = effectiveCurrency,
            openDebts = openDebts
        )
    }

    private suspend fun computeAcctCountersFallback(objectId: Int): List<OfflineAcctCounterDTO> {
        // Броячите се зареждат паралелно, резултатите се събират в реда на номерата.
        return coroutineScope {
            // The same seven types as requiredOfflineAcctOperTypes.
            val nums = listOf(1, 2, 16, 27, 34, 42, 101)
            nums.map { num ->
                async { lastDocumentCounter(num, objectId) }
            }.map { it.await() }
        }
    }

    internal fun <T> requireBody(resp: Response<T>): T {
        // A non-2xx response and an empty body both throw with a message.
        if (!resp.isSuccessful) {
            val err = resp.errorBody()?.string()
            error("HTTP ${resp.code()}: ${err.orEmpty()}")
        }
        return resp.body() ?: error("Празен отговор от сървъра.")
    }

    /**
     * Изпращане на опашката: последователно `uploadPending`, после `reconcileAcctCountersAfterUpload`,
     * след което се опресняват кешираните данни.
     */
    suspend fun runUploadOnly(
        userId: Int,
        onProgress: (OfflineSyncProgress) -> Unit = {},
    ): UploadResult {
        val counts = pendingCountsByKind()
        onProgress(OfflineSyncProgress(0, 1, "Изпращане на операции…", counts))
        val upload = uploadPending(onProgress)

        // The reports session resets only when there were no errors and nothing is left pending.
        if (upload.errors.isEmpty() && dao.pendingOutboxCount() == 0) {
            clearReportsSessionAfterUpload()
        }

        if (upload.uploaded > 0) {
            reconcileAcctCountersAfterUpload(upload.sessionStats)
        }

        val oid = resolveSyncObjectId(0)
        val uid = resolveSyncUserId(userId)
        coroutineScope {
            // The follow-up jobs run concurrently and each catches its own errors, so none can
            // fail the upload; coroutineScope waits for all of them before the final progress.
            async { runCatching { runUploadOnlyJobs(this@OfflineRepository, oid, uid, userId, upload) } }
            async { runCatching { refreshLocalStoreFromServer(oid) } }
            // Today's receipts are fetched only when something was uploaded and the app isn't in
            // explicit offline mode.
            if (upload.uploaded > 0 && !OfflineConnectionMode.isExplicitOffline(context)) {
                async { runCatching { refreshTodayReceiptsIntoReports(rowsNeeded = 120) } }
            }
        }

        onProgress(OfflineSyncProgress(1, 1, "Готово.", OfflinePendingCounts.ZERO))
        return upload
    }

    // The uploaded sales now stand on the server: today's, at most [rowsNeeded], become the cached
    // sales report.
    private suspend fun refreshTodayReceiptsIntoReports(rowsNeeded: Int) {
        // Today runs from 00:00:00 to 23:59:59 of the device's local date.
        val today = LocalDate.now().toString()
        val resp = api.getSaleDocumentsMeta(
            objectId = resolveSyncObjectId(0).takeIf { it > 0 },
            userRealTimeFrom = "$today 00:00:00",
            userRealTimeTo = "$today 23:59:59",
        )
        if (!resp.isSuccessful) return
        // Newest first; the cached sales report is replaced by these rows.
        val docs = resp.body().orEmpty().sortedByDescending { documentMetaEpochMs(it) }.take(rowsNeeded)
        OfflineMasterDataCache.saveReportsCache(context, "sales", docs)
    }

    /** Зареждане на кеша с номенклатури, партньори, групи и ценови правила. */
    suspend fun refreshMasterDataCache(
        onProgress: (OfflineSyncProgress) -> Unit
    ): MasterDataRefreshResult = coroutineScope {
        val stages =
            listOf(
                "Стоки…",
                "Групи стоки…",
                "Партньори…",
                "Групи партньори…",
                "Ценови правила…"
            )
        // Progress labels are reported as each fetch starts, not when it finishes.
        var done = 0
        fun report(label: String) {
            onProgress(OfflineSyncProgress(done.coerceAtMost(stages.size), stages.size, label))
        }

        report(stages[done++])
        val itemsD = async { fetchItems() }
        report(stages[done++])
        val groupsD = async { fetchItemGroups() }
        report(stages[done++])
        val partnersD = async { PartnersFetch(this@OfflineRepository)() }
        report(stages[done++])
        val pgD = async { fetchPartnerGroups() }
        report(stages[done++])
        val prD = async { PriceRulesFetch(this@OfflineRepository)() }

        // All five results are awaited before the cache is written; if any fetch throws, the scope
        // fails and the cache is left as it was.
        val items = itemsD.await()
        val groups = groupsD.await()
        val partners = partnersD.await()
        val pg = pgD.await()
        val priceRules = prD.await()

        OfflineMasterDataCache.applyMasterDataRefresh(context, items, groups, partners, pg, priceRules)
        onProgress(
            OfflineSyncProgress(stages.size, stages.size, "Готово.", OfflinePendingCounts.ZERO)
        )
        MasterDataRefreshResult(items.size, partners.size, priceRules.size)
    }

    // Full synchronisation run: uploads pending changes, downloads the sync pack, updates the
    // sync metadata and logs the run, then refreshes the reports session once nothing is left
    // pending.
    suspend fun runFullSync(
        objectId: Int,
        userId: Int,
        onProgress: (OfflineSyncProgress) -> Unit = {}
    ): SyncRunResult {
        var progress = 0
        // Fourteen steps are reserved for the download after one step per pending entry. Example:
        // 3 pending entries give 17 steps, upload progress stays within 0..3 and download progress
        // maps to 3..16.
        val totalSteps = maxOf(1, dao.pendingOutboxCount()) + 14
        reportProgress(onProgress, progress, totalSteps, "Старт на синхронизация…")
        val upload = uploadPending { step ->
            progress = step.step.coerceAtMost(totalSteps - 14)
            reportProgress(onProgress, progress, totalSteps, step.message)
        }
        // Counters are reconciled even when the upload then turns out to be interrupted.
        if (upload.uploaded > 0) reconcileAcctCountersAfterUpload(upload.sessionStats)
        // A network interruption aborts before the download; the first error, or a default
        // message, is both reported and thrown.
        if (upload.networkInterrupted) {
            val msg = upload.errors.firstOrNull()?.takeIf { it.isNotBlank() }
                ?: "Синхронизацията е прекъсната (timeout/мрежа). Документите остават в опашката — опитайте отново."
            reportProgress(onProgress, progress, totalSteps, msg)
            throw IllegalStateException(msg)
        }
        // Other upload failures don't stop the download.
        progress = totalSteps - 14
        reportProgress(onProgress, progress, totalSteps, "Изтегляне на данни…")
        val download = downloadSyncPack(objectId, userId) { step ->
            progress = totalSteps - 14 + step.step.coerceAtMost(13)
            reportProgress(onProgress, progress, totalSteps, step.message)
        }
        reportProgress(onProgress, progress, totalSteps, "Обновяване на Любими…")
        val existingMeta = dao.getSyncMeta() ?: OfflineSyncMetaEntity()
        val now = System.currentTimeMillis()
        // Both timestamps are set after the pack was applied; the download time replaces the one
        // applyDownloadedPack stored just before.
        dao.upsertSyncMeta(
            existingMeta.copy(
                lastUploadAtEpochMs = System.currentTimeMillis(),
                lastDownloadAtEpochMs = now
            )
        )
        // The sync log is mandatory: if it can't be written after its retries, the run throws
        // here, after the data was already downloaded.
        writeSyncApplicationLogMandatory(userId, objectId, OfflineSyncLogMode.FULL, upload.sessionStats)
        reportProgress(onProgress, progress, totalSteps, "Обновяване на справки…")
        // Report session reset errors are only logged.
        if (upload.errors.isEmpty() && dao.pendingOutboxCount() == 0) {
            runCatching {
                refreshReportsSessionAfterSync(objectId, userId)
            }.onFailure { e ->
                Log.w("OfflineSync", "refreshReportsSessionAfterSync: " + e.message)
            }
        }
        progress = totalSteps
        onProgress(OfflineSyncProgress(progress, totalSteps, "Готово.", OfflinePendingCounts.ZERO))
        return SyncRunResult(upload, download)
    }

    // Outcome of an outbox upload run.
    data class UploadResult(
        val uploaded: Int,
        val errors: List<String>,
        val sessionStats: OfflineUploadSessionStats = OfflineUploadSessionStats(),
        val networkInterrupted: Boolean = false
    )

    // Outcome of a full sync run: the upload result plus the downloaded sync pack.
    data class SyncRunResult(
        val upload: UploadResult,
        val pack: OfflineSyncPackDTO
    )

    // Counts of master data rows refreshed.
    data class MasterDataRefreshResult(
        val itemsCount: Int,
        val partnersCount: Int,
        val priceRulesCount: Int
    )

    // Outcome of uploading a single outbox entry.
    private sealed class OutboxUploadAttempt {
        /**
         * serverAcct is 0 for entries without a document number; the optional fields feed the
         * session stats.
         */
        data class Success(
            val entry: OfflineOutboxEntity,
            val serverAcct: Int,
            val settledAmountDelta: Double = 0.0,
            val invoiceNumber: String? = null,
            val creditNoteNumber: String? = null,
            val deliveryInvoiceReceived: Boolean = false
        ) : OutboxUploadAttempt()

        /**
         * Leaves the entry pending without recording an error on it.
         */
        data class TransientInterruption(
            val entry: OfflineOutboxEntity,
            val message: String
        ) : OutboxUploadAttempt()

        /**
         * message is shown to the user, while outboxError is stored on the entry.
         */
        data class Failure(
            val entry: OfflineOutboxEntity,
            val message: String,
            val outboxError: String
        ) : OutboxUploadAttempt()
    }

    companion object {
        /**
         * Amounts within 0.01 of zero count as settled.
         */
        private const val OPEN_DEBT_EPSILON = 0.01
        private const val PREF_OFFLINE_SYNC = "offline_sync_prefs"
        private const val PREF_ALLOW_NUMBER_GAPS = "allow_offline_number_gaps"
        const val KIND_INVOICE = "INVOICE"
        const val KIND_CREDIT_NOTE_INVOICE = "CREDIT_NOTE_INVOICE"
        const val KIND_DELIVERY_INVOICE = "DELIVERY_INVOICE"
        const val STATUS_SENT = "SENT"
        private const val TAG = "OfflineSync"

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists.
         */
        @Volatile
        private var instance: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            instance ?: synchronized(this) {
                // The application context is kept, so the singleton holds no reference to an
                // activity.
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }

        private fun reportProgress(
            onProgress: (OfflineSyncProgress) -> Unit,
            step: Int,
            total: Int,
            message: String
        ) {
            // Steps above the total are clamped to the total.
            onProgress(OfflineSyncProgress(step.coerceAtMost(total), total, message))
        }
    }
}
