/*
 * Keeps the offline copy of master data, stock per item and per lot, price rules, open debts,
 * report lists, document counters and pending sale price updates in the private "app_settings"
 * SharedPreferences, most of them as Gson JSON strings under their own keys. applySyncPack writes
 * a whole sync pack at once, and applyMasterDataRefresh rewrites only items, partners, their
 * groups and rules. The smaller read and write helpers then serve or patch single entries through
 * read-modify-write. Maps keyed by Int are stored with string keys and are parsed back, dropping
 * any key that is not a positive integer. Readers fall back to empty values when a key is absent.
 */
package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.GoodsGroupDTO
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.LocalOpenDebt
import com.lanlavo.fastpos.data.model.LocationDTO
import com.lanlavo.fastpos.data.model.OfflineAcctCounterDTO
import com.lanlavo.fastpos.data.model.OfflinePriceRuleDTO
import com.lanlavo.fastpos.data.model.OfflineSyncPackDTO
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.PartnersGroupDTO
import com.lanlavo.fastpos.data.model.PendingOfflineSalePriceUpdateDTO
import com.lanlavo.fastpos.data.model.PriceRulesActiveCacheDTO
import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastpos.data.model.SettlementPaymentReportDTO
import com.lanlavo.fastpos.data.model.StoreDTO
import com.lanlavo.fastpos.data.model.UserDTO
import com.lanlavo.fastpos.util.StoreQuantityRules
import java.time.Instant

object OfflineMasterDataCache {
    /**
     * Keys inside the shared "app_settings" file, which every method here opens; applySyncPack
     * also writes "work_mode" into it, so new names must not clash with other entries there.
     */
    private const val PREF_OFFLINE_ITEMS = "offline_items_json"
    private const val PREF_OFFLINE_ITEM_GROUPS = "offline_item_groups_json"
    private const val PREF_OFFLINE_PARTNERS = "offline_partners_json"
    private const val PREF_OFFLINE_PARTNER_GROUPS = "offline_partner_groups_json"
    private const val PREF_OFFLINE_LOCATIONS = "offline_locations_json"
    private const val PREF_OFFLINE_LOCATION_GROUPS = "offline_location_groups_json"
    private const val PREF_OFFLINE_USERS = "offline_users_json"
    private const val PREF_OFFLINE_USER_GROUPS = "offline_user_groups_json"
    private const val PREF_OFFLINE_STORE = "offline_store_json"
    private const val PREF_OFFLINE_STORE_LOTS = "offline_store_lots_json"
    private const val PREF_OFFLINE_PRICE_RULES_JSON = "offline_price_rules_json"
    private const val PREF_OFFLINE_OPEN_DEBTS = "offline_open_debts_json"
    private const val PREF_BASE_CURRENCY = "offline_base_currency_code"
    private const val PREF_OFFLINE_REPORTS_SALES = "offline_reports_sales_json"
    private const val PREF_OFFLINE_REPORTS_DELIVERIES = "offline_reports_deliveries_json"
    private const val PREF_OFFLINE_REPORTS_STORNO = "offline_reports_storno_json"
    private const val PREF_OFFLINE_REPORTS_CREDIT = "offline_reports_credit_json"
    private const val PREF_OFFLINE_REPORTS_SETTLEMENTS = "offline_reports_settlements_json"
    /**
     * Stored as a Long of epoch milliseconds; reportsSessionSinceEpochMs reads 0 when it was never
     * set.
     */
    private const val PREF_OFFLINE_REPORTS_SINCE_MS = "offline_reports_since_epoch_ms"
    private const val PREF_OFFLINE_PENDING_SALE_PRICE_UPDATES =
        "offline_pending_sale_price_updates_json"
    /**
     * Trims the stored value and maps an empty result to null, so callers get either a non-blank
     * code or null.
     */
    fun readBaseCurrencyCode(context: Context): String? =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString(PREF_BASE_CURRENCY, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    fun saveBaseCurrencyCode(context: Context, code: String) {
        val t = code.trim()
        // A blank code is ignored rather than stored, so an existing currency is never replaced by
        // an empty value.
        if (t.isEmpty()) return
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_BASE_CURRENCY, t)
            .apply()
    }

    /**
     * Both entries are written together by saveAcctCountersSnapshot, and clearAllForOnlineMode
     * does not remove either of them.
     */
    private const val PREF_OFFLINE_ACCT_COUNTERS_SNAPSHOT = "offline_acct_counters_snapshot_json"
    private const val PREF_OFFLINE_NUMBER_BY_OBJECT = "offline_number_by_object"

    /**
     * Replaces every offline entry that the pack carries. Lists go in as they are, stock is
     * collapsed into one total per item, lots go into a separate map, and rules are wrapped with
     * their sync time. Open debts, counters and the numbering flag are saved as well.
     */
    fun applySyncPack(context: Context, pack: OfflineSyncPackDTO) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val gson = Gson()
        // Sums every store row per itemId, and a null quantity counts as 0. For example, rows for
        // item 5 with 2.0, null and 3.5 give 5 → 5.5. Gson writes the Int keys as strings, which
        // is why readStoreMap parses them back.
        val storeGrouped = pack.store.groupBy { it.itemId }.mapValues { row ->
            row.value.sumOf { it.quantity ?: 0.0 }
        }
        // Keeps only rows with a positive quantity and a positive lot id; a null counts as 0 and
        // is dropped. The rows stay whole so that the per-lot detail survives.
        val lotsByItem = pack.store
            .filter { (it.quantity ?: 0.0) > 0.0 && (it.lotId ?: 0) > 0 }
            .groupBy { it.itemId }
        // Produces the {"rules", "fetched_at"} shape that the fallback branch of
        // readActivePriceRules reads; a missing syncedAt is stored as an empty string.
        val rulesPayload = mapOf(
            "rules" to pack.priceRules,
            "fetched_at" to (pack.syncedAt ?: "")
        )
        // All of these puts share one editor and land in a single commit; "work_mode" is stored as
        // a plain int, not as JSON.
        val editor = prefs.edit()
            .putString(PREF_OFFLINE_ITEMS, gson.toJson(pack.items))
            .putString(PREF_OFFLINE_ITEM_GROUPS, gson.toJson(pack.itemGroups))
            .putString(PREF_OFFLINE_PARTNERS, gson.toJson(pack.partners))
            .putString(PREF_OFFLINE_PARTNER_GROUPS, gson.toJson(pack.partnerGroups))
            .putString(PREF_OFFLINE_LOCATIONS, gson.toJson(pack.locations))
            .putString(PREF_OFFLINE_LOCATION_GROUPS, gson.toJson(pack.locationGroups))
            .putString(PREF_OFFLINE_USERS, gson.toJson(pack.users))
            .putString(PREF_OFFLINE_USER_GROUPS, gson.toJson(pack.userGroups))
            .putString(PREF_OFFLINE_STORE, gson.toJson(storeGrouped))
            .putString(PREF_OFFLINE_PRICE_RULES_JSON, gson.toJson(rulesPayload))
            .putInt("work_mode", pack.workMode)
        // A blank base currency in the pack leaves any previously stored code in place.
        if (pack.baseCurrency.isNotBlank()) {
            editor.putString(PREF_BASE_CURRENCY, pack.baseCurrency.trim())
        }
        editor.putString(PREF_OFFLINE_OPEN_DEBTS, gson.toJson(pack.openDebts))
        // This opens its own editor and uses apply, so its values are queued before the commit
        // below rather than written as part of it.
        saveAcctCountersSnapshot(context, pack.acctCounters, pack.numberByObject)
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        editor.commit()
        // The lots map is written only when at least one row qualified; otherwise the lots entry
        // from an earlier write stays as it was.
        if (lotsByItem.isNotEmpty()) {
            prefs.edit().putString(PREF_OFFLINE_STORE_LOTS, gson.toJson(lotsByItem)).apply()
        }
    }

    /** Обновление только справочников и правил цен без пересборки остатков/касс. */
    fun applyMasterDataRefresh(
        context: Context,
        items: List<ItemDTO>,
        itemGroups: List<GoodsGroupDTO>,
        partners: List<PartnerDTO>,
        partnerGroups: List<PartnersGroupDTO>,
        priceRules: List<OfflinePriceRuleDTO>,
    ) {
        // Store totals, lots, locations, users, debts, currency and counters are not touched here.
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val gson = Gson()
        // Stamps the current time as an ISO-8601 instant string, because this refresh has no
        // server sync time.
        val rulesPayload = mapOf(
            "rules" to priceRules,
            "fetched_at" to Instant.now().toString()
        )
        prefs.edit()
            .putString(PREF_OFFLINE_ITEMS, gson.toJson(items))
            .putString(PREF_OFFLINE_ITEM_GROUPS, gson.toJson(itemGroups))
            .putString(PREF_OFFLINE_PARTNERS, gson.toJson(partners))
            .putString(PREF_OFFLINE_PARTNER_GROUPS, gson.toJson(partnerGroups))
            .putString(PREF_OFFLINE_PRICE_RULES_JSON, gson.toJson(rulesPayload))
            .commit()
    }

    /**
     * Like the other list readers below, this falls back to "[]" when the key is missing, and maps
     * a null parse result (a stored JSON "null") to an empty list. Malformed JSON is not caught,
     * so Gson's exception propagates to the caller.
     */
    fun readOpenDebts(context: Context): List<LocalOpenDebt> {
        val gson = Gson()
        // A TypeToken keeps the element type, which erasure would otherwise lose, so Gson builds
        // LocalOpenDebt objects instead of generic maps.
        val type = object : TypeToken<MutableList<LocalOpenDebt>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_OPEN_DEBTS, "[]"),
            type
        ) ?: emptyList()
    }

    fun readPartners(context: Context): List<PartnerDTO> {
        val gson = Gson()
        val type = object : TypeToken<MutableList<PartnerDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_PARTNERS, "[]"),
            type
        ) ?: emptyList()
    }

    fun readPartnerGroups(context: Context): List<PartnersGroupDTO> {
        val gson = Gson()
        val type = object : TypeToken<MutableList<PartnersGroupDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_PARTNER_GROUPS, "[]"),
            type
        ) ?: emptyList()
    }

    /**
     * Reads, appends and rewrites the whole list without checking for an existing id, so calling
     * it twice stores the partner twice.
     */
    fun appendPartner(context: Context, partner: PartnerDTO) {
        val list = readPartners(context).toMutableList()
        list.add(partner)
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_OFFLINE_PARTNERS, Gson().toJson(list))
            .commit()
    }

    /**
     * Swaps every partner whose id equals localId for serverPartner. If nothing matches, the
     * unchanged list is still written back.
     */
    fun replaceLocalPartner(context: Context, localId: Int, serverPartner: PartnerDTO) {
        val list = readPartners(context).map { partner ->
            if (partner.id == localId) serverPartner else partner
        }
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_OFFLINE_PARTNERS, Gson().toJson(list))
            .commit()
    }

    fun readLocations(context: Context): List<LocationDTO> {
        val gson = Gson()
        val type = object : TypeToken<MutableList<LocationDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_LOCATIONS, "[]"),
            type
        ) ?: emptyList()
    }

    fun readUsers(context: Context): List<UserDTO> {
        val gson = Gson()
        val type = object : TypeToken<MutableList<UserDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_USERS, "[]"),
            type
        ) ?: emptyList()
    }

    fun readItems(context: Context): List<ItemDTO> {
        val gson = Gson()
        val type = object : TypeToken<MutableList<ItemDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_ITEMS, "[]"),
            type
        ) ?: emptyList()
    }

    fun readItemGroups(context: Context): List<GoodsGroupDTO> {
        val gson = Gson()
        val type = object : TypeToken<MutableList<GoodsGroupDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_ITEM_GROUPS, "[]"),
            type
        ) ?: emptyList()
    }

    /**
     * Replaces the whole item list; there is no merge with what was stored.
     */
    fun writeItems(context: Context, items: List<ItemDTO>) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_OFFLINE_ITEMS, Gson().toJson(items))
            .commit()
    }

    /**
     * Stock totals are keyed by item id. Keys that do not parse become 0 and are removed by the
     * filter, along with any negative ids.
     */
    fun readStoreMap(context: Context): Map<Int, Double> {
        val gson = Gson()
        val type = object : TypeToken<Map<String, Double>>() {}.type
        val grouped = gson.fromJson<Map<String, Double>>(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_STORE, "{}"),
            type
        ) ?: emptyMap()
        // For example, {"12": 3.0, "abc": 1.0, "-4": 2.0} becomes {12: 3.0, 0: 1.0, -4: 2.0}, and
        // the filter then leaves {12: 3.0}.
        val parsed = grouped.entries.associate { (k, v) -> (k.toIntOrNull() ?: 0) to v }
        return StoreQuantityRules.normalizeStoreMap(parsed.filterKeys { it > 0 })
    }

    fun writeStoreMap(context: Context, map: Map<Int, Double>) {
        val gson = Gson()
        // The map passes through StoreQuantityRules before storage, whereas applySyncPack stores
        // its summed totals directly.
        val serializableMap = StoreQuantityRules.normalizeStoreMap(map)
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_OFFLINE_STORE, gson.toJson(serializableMap))
            .commit()
    }

    fun readStoreLotsByItem(context: Context): Map<Int, List<StoreDTO>> {
        val gson = Gson()
        val type = object : TypeToken<Map<String, List<StoreDTO>>>() {}.type
        val raw = gson.fromJson<Map<String, List<StoreDTO>>>(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_STORE_LOTS, "{}"),
            type,
        ) ?: emptyMap()
        // Uses the same key conversion as readStoreMap, so a lot list under a non-numeric or
        // non-positive key is dropped.
        val parsed = raw.entries.associate { (k, v) -> (k.toIntOrNull() ?: 0) to v }
        return StoreQuantityRules.normalizeStoreLotsByItem(parsed.filterKeys { it > 0 })
    }

    fun writeStoreLotsByItem(context: Context, map: Map<Int, List<StoreDTO>>) {
        val gson = Gson()
        // Keys are turned into strings explicitly so the stored shape matches what
        // readStoreLotsByItem parses.
        val serializableMap = StoreQuantityRules.normalizeStoreLotsByItem(map)
            .mapKeys { it.key.toString() }
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_OFFLINE_STORE_LOTS, gson.toJson(serializableMap))
            .commit()
    }

    fun reportsSessionSinceEpochMs(context: Context): Long =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getLong(PREF_OFFLINE_REPORTS_SINCE_MS, 0L)

    fun setReportsSessionStart(context: Context, epochMs: Long) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putLong(PREF_OFFLINE_REPORTS_SINCE_MS, epochMs)
            .commit()
    }

    /**
     * Removes only the five report lists; the session start time is kept, and
     * clearAllForOnlineMode removes that separately.
     */
    fun clearReportsCache(context: Context) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_OFFLINE_REPORTS_SALES)
            .remove(PREF_OFFLINE_REPORTS_DELIVERIES)
            .remove(PREF_OFFLINE_REPORTS_STORNO)
            .remove(PREF_OFFLINE_REPORTS_CREDIT)
            .remove(PREF_OFFLINE_REPORTS_SETTLEMENTS)
            .commit()
    }

    /**
     * Removes master data, stock, lots, rules, debts, currency and the report session start.
     * "work_mode", the counters snapshot, the numbering flag and pending price updates remain.
     */
    fun clearAllForOnlineMode(context: Context) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_OFFLINE_ITEMS)
            .remove(PREF_OFFLINE_ITEM_GROUPS)
            .remove(PREF_OFFLINE_PARTNERS)
            .remove(PREF_OFFLINE_PARTNER_GROUPS)
            .remove(PREF_OFFLINE_LOCATIONS)
            .remove(PREF_OFFLINE_LOCATION_GROUPS)
            .remove(PREF_OFFLINE_USERS)
            .remove(PREF_OFFLINE_USER_GROUPS)
            .remove(PREF_OFFLINE_STORE)
            .remove(PREF_OFFLINE_STORE_LOTS)
            .remove(PREF_OFFLINE_PRICE_RULES_JSON)
            .remove(PREF_OFFLINE_OPEN_DEBTS)
            .remove(PREF_BASE_CURRENCY)
            .remove(PREF_OFFLINE_REPORTS_SINCE_MS)
            .commit()
        // The report lists are removed in a second, separate commit after the first one.
        clearReportsCache(context)
    }

    fun saveReportsCache(context: Context, metaKind: String, docs: List<SaleDocumentMetaDTO>) {
        // An unknown metaKind makes this a silent no-op, and readReportsCache returns an empty
        // list for it.
        val key = reportsCacheKey(metaKind) ?: return
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(key, Gson().toJson(docs))
            .commit()
    }

    fun readReportsCache(context: Context, metaKind: String): List<SaleDocumentMetaDTO> {
        val key = reportsCacheKey(metaKind) ?: return emptyList()
        val gson = Gson()
        val type = object : TypeToken<MutableList<SaleDocumentMetaDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(key, "[]"),
            type,
        ) ?: emptyList()
    }

    /**
     * Matching is exact and case-sensitive, so "Sales" does not map to a key.
     */
    private fun reportsCacheKey(metaKind: String): String? = when (metaKind) {
        "sales" -> PREF_OFFLINE_REPORTS_SALES
        "deliveries" -> PREF_OFFLINE_REPORTS_DELIVERIES
        "storno" -> PREF_OFFLINE_REPORTS_STORNO
        "credit" -> PREF_OFFLINE_REPORTS_CREDIT
        "settlements" -> PREF_OFFLINE_REPORTS_SETTLEMENTS
        else -> null
    }

    /**
     * This writes the same key that reportsCacheKey uses for "settlements", so this method and
     * saveReportsCache overwrite each other's data.
     */
    fun saveSettlementPaymentsCache(context: Context, rows: List<SettlementPaymentReportDTO>) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_OFFLINE_REPORTS_SETTLEMENTS, Gson().toJson(rows))
            .commit()
    }

    fun readSettlementPaymentsCache(context: Context): List<SettlementPaymentReportDTO> {
        val gson = Gson()
        val type = object : TypeToken<MutableList<SettlementPaymentReportDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_REPORTS_SETTLEMENTS, "[]"),
            type,
        ) ?: emptyList()
    }

    /** Клиентские номера чеков (>0) → ожидающие обновления цен оффлайн-продажи. */
    fun readPendingSalePriceUpdates(context: Context): Map<Int, List<PendingOfflineSalePriceUpdateDTO>> {
        // The JSON object keys are client receipt numbers stored as strings.
        val gson = Gson()
        val type = object : TypeToken<Map<String, MutableList<PendingOfflineSalePriceUpdateDTO>>>() {}.type
        val raw = gson.fromJson<Map<String, MutableList<PendingOfflineSalePriceUpdateDTO>>>(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_PENDING_SALE_PRICE_UPDATES, "{}"),
            type,
        ) ?: emptyMap()
        // Drops keys that are not numbers or are ≤ 0; {"7": [...], "x": [...], "0": [...]} yields
        // only 7.
        return raw.entries.mapNotNull { (k, v) ->
            k.toIntOrNull()?.takeIf { it > 0 }?.let { n -> n to v }
        }.toMap()
    }

    fun addPendingSalePriceUpdates(
        context: Context,
        clientAcct: Int,
        updates: List<PendingOfflineSalePriceUpdateDTO>,
    ) {
        // An empty update list returns early and does not clear an existing entry;
        // removePendingSalePriceUpdates does that.
        if (clientAcct <= 0 || updates.isEmpty()) return
        val cur = readPendingSalePriceUpdates(context).toMutableMap()
        // Replaces any list already stored for this receipt instead of merging: with {7: [a]},
        // adding [b] for 7 leaves {7: [b]}.
        cur[clientAcct] = updates
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_OFFLINE_PENDING_SALE_PRICE_UPDATES, Gson().toJson(cur))
            .apply()
    }

    fun removePendingSalePriceUpdates(context: Context, clientAcct: Int) {
        if (clientAcct <= 0) return
        val cur = readPendingSalePriceUpdates(context).toMutableMap()
        // Writes only when an entry was actually removed, so an unknown receipt number causes no
        // write.
        if (cur.remove(clientAcct) != null) {
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_OFFLINE_PENDING_SALE_PRICE_UPDATES, Gson().toJson(cur))
                .apply()
        }
    }

    fun saveAcctCountersSnapshot(
        context: Context,
        counters: List<OfflineAcctCounterDTO>,
        numberByObject: Boolean,
    ) {
        // apply updates the in-memory values at once and writes to disk asynchronously, unlike the
        // commit calls used by most other writers here.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_OFFLINE_ACCT_COUNTERS_SNAPSHOT, Gson().toJson(counters))
            .putBoolean(PREF_OFFLINE_NUMBER_BY_OBJECT, numberByObject)
            .apply()
    }

    /** Снимок счётчиков нумерации документов. */
    fun readAcctCountersSnapshot(context: Context): List<OfflineAcctCounterDTO> {
        val gson = Gson()
        val type = object : TypeToken<List<OfflineAcctCounterDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_ACCT_COUNTERS_SNAPSHOT, "[]"),
            type,
        ) ?: emptyList()
    }

    /**
     * Returns false until a sync pack or saveAcctCountersSnapshot has stored the flag.
     */
    fun readNumberByObject(context: Context): Boolean =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getBoolean(PREF_OFFLINE_NUMBER_BY_OBJECT, false)

    /** Активные правила: кэш PriceRulesActiveCacheDTO или формат sync-pack. */
    fun readActivePriceRules(context: Context): List<OfflinePriceRuleDTO> {
        // A missing or whitespace-only rules entry returns an empty list before any parsing
        // starts.
        val raw = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString(PREF_OFFLINE_PRICE_RULES_JSON, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return emptyList()
        val gson = Gson()

        // First tries the PriceRulesActiveCacheDTO shape and copies id, name, formula and priority
        // from each of its rules; a null result or missing rules give an empty list.
        val parsed = runCatching {
            val cache = gson.fromJson(raw, PriceRulesActiveCacheDTO::class.java)
            (cache?.rules ?: emptyList()).map {
                OfflinePriceRuleDTO(
                    id = it.id,
                    name = it.name,
                    formula = it.formula,
                    priority = it.priority
                )
            }
        }.getOrElse {
            // Runs only when the first parse threw. It reads the JSON as a generic map and takes
            // its "rules" node, using an empty list when that node is absent. The node is
            // serialized again and parsed into OfflinePriceRuleDTO, and any failure here also ends
            // in an empty list.
            runCatching {
                val map = gson.fromJson<Map<String, Any?>>(raw, object : TypeToken<Map<String, Any?>>() {}.type)
                    ?: return@runCatching emptyList()
                val rulesNode = map["rules"] ?: emptyList<Any>()
                val rulesJson = gson.toJson(rulesNode)
                gson.fromJson<List<OfflinePriceRuleDTO>>(
                    rulesJson,
                    object : TypeToken<List<OfflinePriceRuleDTO>>() {}.type,
                ) ?: emptyList()
            }.getOrElse { emptyList() }
        }
        // Whichever branch produced the list, a rule survives only with a positive id and a
        // formula that is not blank.
        return parsed.filter { it.id > 0 && it.formula.isNotBlank() }
    }
}
