package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.lanlavo.fastpos.data.model.OfflinePriceRuleDTO
import com.lanlavo.fastpos.data.model.OfflineSyncPackDTO
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.coroutineScope

class OfflineRepository private constructor(private val context: Context) {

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
        // total comes from the label list, so a new step needs both a label here and a step() call
        // in the same position.
        val total = names.size
        var cur = 0
        // Reports before incrementing, so the first call sends 0 of 13 and the last sends 12 of
        // 13. No 13 of 13 is sent here.
        suspend fun step(label: String) {
            onProgress?.invoke(OfflineSyncProgress(cur, total, "Legacy sync: $label"))
            cur++
        }

        // The window runs from six days back to tomorrow as ISO yyyy-MM-dd strings. Deliveries and
        // orders below share it.
        val from = LocalDate.now().minusDays(6).format(DateTimeFormatter.ISO_LOCAL_DATE)
        val to = LocalDate.now().plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE)

        step(names[0])
        val items = requireBody(getApi().getItems(limit = 20_000))
        step(names[1])
        val itemsGroups = requireBody(getApi().getItemsGroups())
        step(names[2])
        val partners = requireBody(getApi().getPartners(limit = 50_000))
        step(names[3])
        val partnersGroups = requireBody(getApi().getPartnersGroups())
        step(names[4])
        val locations = requireBody(getApi().getLocations())
        step(names[5])
        val locationsGroups = requireBody(getApi().getLocationGroups())
        step(names[6])
        val users = requireBody(getApi().getUsers())
        step(names[7])
        val usersGroups = requireBody(getApi().getUserGroups())
        step(names[8])
        val store = requireBody(getApi().getStore(objectId, 50_000))

        step(names[9])
        // Unlike the requireBody calls, a failed or bodiless response here gives an empty rule
        // list instead of stopping the download.
        val priceRules = getApi().getActivePriceRules().body()?.rules.orEmpty()
            .map { OfflinePriceRuleDTO(it.id, it.name, it.formula, it.priority) }

        step(names[10])
        val deliveries = requireBody(
            getApi().getOperations(
                opType = 12,
                from = from,
                to = to,
                objectId = objectId,
                limit = 5_000
            )
        )

        step(names[11])
        val orders = requireBody(
            getApi().getOperations(
                opType = 19,
                from = from,
                to = to,
                objectId = objectId,
                limit = 5_000
            )
        )

        step(names[12])
        val counters = computeAcctCountersFallback(objectId)

        // Open debts are optional: a failed response, a missing body or any thrown error leaves
        // the list empty.
        val openDebts = try {
            val resp = getApi().getOfflineOpenDebts(objectId = objectId)
            if (resp.isSuccessful) resp.body() ?: emptyList() else emptyList()
        } catch (e: Throwable) { emptyList() }

        val baseCurrency = try {
            val resp = getApi().getBaseCurrency()
            if (resp.isSuccessful) resp.body()?.currency?.trim().orEmpty() else ""
        } catch (e: Throwable) { "" }
        // A blank or missing base currency, including one from a failed request, becomes "EUR".
        val effectiveCurrency = baseCurrency.ifBlank { "EUR" }

        val intPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Falls back to 0 when no work mode was saved.
        val userWorkMode = intPrefs.getInt("work_mode", 0)

        OfflineSyncPackDTO(
            isOnline = true,
            createdAt = Instant.now().toString(),
            objectId = objectId,
            userId = 0L,
            userWorkMode = userWorkMode,
            acctCounters = counters,
            items = items,
            itemsGroups = itemsGroups,
            partners = partners,
            partnersGroups = partnersGroups,
            locations = locations,
            locationsGroups = locationsGroups,
            users = users,
            usersGroups = usersGroups,
            store = store,
            priceRules = priceRules,
            deliveries = deliveries,
            orders = orders,
            historyDays = 7,
            baseCurrency = effectiveCurrency,
            openDebts = openDebts
        )
    }

    companion object {
        @Volatile private var INSTANCE: OfflineRepository? = null
        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // The second null check under the lock keeps two threads from each creating an
                // instance. Only the application context is kept, so no Activity is held.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }
}
