package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.lanlavo.fastpos.data.model.LocalOpenDebt
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.data.network.MicroinvestApiService
import com.lanlavo.fastpos.util.FiscalUnpAllocator
import com.lanlavo.fastpos.util.FiscalUnpLocalStore

class OfflineRepository private constructor(private val context: Context) {
    private val dao = OfflineDatabase.getInstance(context).offlineDao()
    private val api: MicroinvestApiService get() = MicroinvestApi.getService(context)

    private suspend fun resolveOpenDebtsForSync(
        objectId: Int,
        packDebts: List<LocalOpenDebt>
    ): List<LocalOpenDebt> {
        // Balances within 0.01 of zero count as settled and are dropped.
        fun valid(debt: LocalOpenDebt): Boolean =
            debt.partnerId > 0 &&
                debt.operationType > 0 &&
                debt.documentNumber > 0 &&
                kotlin.math.abs(debt.openAmount) > 0.01

        val fallbackPack = packDebts.filter { valid(it) }
        // Any exception or unsuccessful response becomes an empty list, so sync falls back to the
        // pack rather than failing.
        val fromApi = runCatching {
            val response = api.getOfflineOpenDebts(objectId)
            if (!response.isSuccessful) return@runCatching emptyList()
            val body = response.body().orEmpty()
            val valid = body.filter { valid(it) }
            // A server list whose entries are all invalid yields an empty result, so the pack's
            // debts are used instead.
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
        val ecrId = FiscalUnpLocalStore.readLastEcrId(context) ?: return
        if (userId <= 0) return
        // Refresh errors are swallowed and do not fail the sync.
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
            // Only entries not yet marked SENT are re-applied, so stock already confirmed by the
            // server is not deducted twice.
            val pending = dao.outboxByKinds(listOf(kind.name)).filter { it.status != "SENT" }
            for (outbox in pending) {
                val rows = parseOperationRows(outbox.payloadJson).orEmpty()
                if (rows.isEmpty()) continue
                applyLocalStockAfterOperation(rows)
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            return INSTANCE ?: synchronized(this) {
                // Stores the application context so the singleton never holds an Activity.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
