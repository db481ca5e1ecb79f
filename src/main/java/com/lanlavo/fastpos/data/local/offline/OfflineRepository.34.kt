package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile private var INSTANCE: OfflineRepository? = null
        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // Stores the application context so the singleton never holds an Activity; the
                // second null check stops two threads from each creating an instance.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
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
        var done = 0
        fun report(label: String) {
            onProgress(OfflineSyncProgress(done.coerceAtMost(stages.size), stages.size, label))
        }

        // Each stage is reported when its load starts, not when it finishes, so progress reads 5
        // of 5 while the loads may still be running.
        report(stages[done++])
        val itemsD = async { loadItems() }
        report(stages[done++])
        val groupsD = async { loadItemGroups() }
        report(stages[done++])
        val partnersD = async { loadPartners() }
        report(stages[done++])
        val pgD = async { loadPartnerGroups() }
        report(stages[done++])
        val prD = async { loadPriceRules() }

        val items = itemsD.await()
        val groups = groupsD.await()
        val partners = partnersD.await()
        val pg = pgD.await()
        val priceRules = prD.await()

        // Runs only after all five loads succeed; if one throws, the others are cancelled and the
        // cache stays unchanged.
        OfflineMasterDataCache.applyMasterDataRefresh(context, items, groups, partners, pg, priceRules)
        onProgress(
            OfflineSyncProgress(stages.size, stages.size, "Готово.", OfflinePendingCounts.ZERO)
        )
        MasterDataRefreshResult(items.size, partners.size, priceRules.size)
    }

}
