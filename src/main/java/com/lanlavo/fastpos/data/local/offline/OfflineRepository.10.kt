package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.lanlavo.fastpos.data.model.LocalOpenDebt
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.abs

class OfflineRepository private constructor(private val context: Context) {
    private val dao: OfflineDao = OfflineDatabase.get(context).dao()

    suspend fun loadLocalOpenDebts(partnerId: Int, objectId: Int): List<LocalOpenDebt> {
        if (partnerId <= 0) return emptyList()
        val settled = settledAmountByDoc()
        val outboxDebts = buildOutboxOpenDebts(partnerId, objectId, settled)
        val outboxKeys = outboxDebts.map { it.operationType to it.documentNumber }.toSet()

        val fromMaster = OfflineMasterDataCache.readOpenDebts(context)
            .asSequence()
            .filter { it.partnerId == partnerId }
            .mapNotNull { master ->
                val key = master.operationType to master.documentNumber
                // Outbox copies of a document take precedence, so the cached master row is dropped
                // to avoid counting it twice.
                if (key in outboxKeys) return@mapNotNull null
                // Subtracts what local settlements already cover; within 0.01 either way the
                // document counts as closed, e.g. 100.00 - 99.995 leaves 0.005 and is dropped.
                val local = (master.openAmount - (settled[key] ?: 0.0))
                if (abs(local) <= 0.01) null else master.copy(openAmount = local)
            }
            .associateBy { it.operationType to it.documentNumber }
            .toMutableMap()

        // Outbox debts overwrite any remaining entry with the same type and number key.
        outboxDebts.forEach { debt ->
            fromMaster[debt.operationType to debt.documentNumber] = debt
        }

        // Dates are compared as stored strings, with the document number breaking ties.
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
        val today = LocalDate.now()
        val debts = loadLocalOpenDebts(partnerId, objectId.coerceAtLeast(0))
        val sum = debts
            .asSequence()
            .filter { it.operationType == 2 || it.operationType == 26 || it.operationType == 16 }
            .filter { it.openAmount > 0.01 }
            .filter { parseOpenDebtDate(it.date)?.isBefore(today) == true }
            .sumOf { it.openAmount }
        return sum.coerceAtLeast(0.0)
    }

    private fun parseOpenDebtDate(raw: String?): LocalDate? {
        // Keeps the first ten characters, so a timestamp is reduced to its date part before
        // parsing.
        val s = raw?.trim()?.take(10).orEmpty()
        if (s.length < 10) return null
        return runCatching { LocalDate.parse(s) }.getOrNull()
            ?: runCatching {
                // Used only when ISO parsing fails.
                LocalDate.parse(s, DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            }.getOrNull()
    }

    /** Lokal bazada (master qarz + navbatdagi yuborilmagan hujjatlar) qarzi borlar. */
    suspend fun partnerIdsWithLocalOpenDebt(objectId: Int): Set<Int> {
        val settled = settledAmountByDoc()
        val ids = mutableSetOf<Int>()
        OfflineMasterDataCache.readOpenDebts(context).forEach { master ->
            if (master.partnerId <= 0) return@forEach
            val local = master.openAmount - (settled[master.operationType to master.documentNumber] ?: 0.0)
            if (abs(local) > 0.01) ids.add(master.partnerId)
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
                    // Only the first row's partner and object are checked; an objectId of zero or
                    // less matches every object.
                    if (partnerId <= 0 || (objectId > 0 && r0.objectId != objectId)) return@forEach
                    // Documents with no positive client number and no requested number are
                    // skipped.
                    val docNo = entity.clientAcct.takeIf { it > 0 } ?: r0.requestedAcct ?: return@forEach
                    val opType = entity.operationType.takeIf { it > 0 } ?: r0.operationType
                    val docTotal = documentTotalFromRows(rows)
                    val settledAmt = settled[opType to docNo] ?: 0.0
                    if (abs(docTotal - settledAmt) > 0.01) {
                        ids.add(partnerId)
                    }
                }
        }
        return ids
    }

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // The application context is kept so the singleton never holds an Activity.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }
}
