/*
 * Keeps product marker and quantity maps per partner for the offline catalogue, stored as one JSON
 * map keyed by partner id in the app_settings preferences. Each write reads the whole map,
 * replaces one partner's entry and writes everything back, so other partners' entries survive.
 * Partner ids of zero or below are never stored.
 */
package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.PartnerItemMarkerDTO
import com.lanlavo.fastpos.data.model.toPartnerItemMarkerMaps

/**
 * Çevrimdışı katalogda cari bazlı ürün işaretleri için yerel önbellek.
 */
object OfflinePartnerMarkersCache {

    private const val PREF_KEY = "offline_partner_markers_by_id_json"

    fun read(context: Context, partnerId: Int): Snapshot {
        // Non-positive or unknown partner ids yield an empty Snapshot rather than null.
        if (partnerId <= 0) return Snapshot()
        return readAll(context)[partnerId] ?: Snapshot()
    }

    /** Sunucudan gelen güncel satırlarla bu partner için cache'i tamamen değiştirir. */
    fun saveFromApi(context: Context, partnerId: Int, rows: List<PartnerItemMarkerDTO>) {
        if (partnerId <= 0) return
        // The rows become this partner's whole entry, so any earlier local toggles are dropped.
        val (markers, quantities) = rows.toPartnerItemMarkerMaps()
        saveSnapshot(context, partnerId, Snapshot(markers, quantities))
    }

    fun saveSnapshot(context: Context, partnerId: Int, snapshot: Snapshot) {
        if (partnerId <= 0) return
        val all = readAll(context)
        all[partnerId] = snapshot
        writeAll(context, all)
    }

    fun cachedPartnerIds(context: Context): Set<Int> =
        readAll(context).keys.filter { it > 0 }.toSet()

    /**
     * Ürün için favori işaretini aç/kapat; [quantities] tarafında da satırı açar/kapar.
     * İşaret 72 olan ürünlere dokunulmaz; yalnızca 71 (favori) işareti kaldırılır.
     */
    fun toggleFavorite(context: Context, partnerId: Int, goodId: Int, add: Boolean): Snapshot {
        if (partnerId <= 0 || goodId <= 0) return Snapshot()
        val all = readAll(context)
        val prev = all[partnerId] ?: Snapshot()
        val markers = prev.markers.toMutableMap()
        val quantities = prev.quantities.toMutableMap()
        if (add) {
            // Example: on add, a goodId already marked 72 stays unchanged; otherwise it becomes 71
            // and its quantity resets to 0.0.
            if (markers[goodId] != 72) {
                markers[goodId] = 71
                quantities[goodId] = 0.0
            }
        } else {
            // On remove, only marker 71 is cleared, so a product marked 72 or unmarked keeps its
            // entries.
            if (markers[goodId] == 71) {
                markers.remove(goodId)
                quantities.remove(goodId)
            }
        }
        val next = Snapshot(markers = markers, quantities = quantities)
        all[partnerId] = next
        writeAll(context, all)
        return next
    }

    private fun readAll(context: Context): MutableMap<Int, Snapshot> {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val raw = prefs.getString(PREF_KEY, null)?.trim().orEmpty()
        // Missing, blank or unparseable JSON falls back to an empty mutable map, so callers can
        // always insert into the result.
        if (raw.isEmpty()) return mutableMapOf()
        // The TypeToken keeps the Int key type, so Gson turns the string keys written by toJson
        // back into partner ids.
        val mapType = object : TypeToken<MutableMap<Int, Snapshot>>() {}.type
        return runCatching { Gson().fromJson<MutableMap<Int, Snapshot>>(raw, mapType) }
            .getOrNull()
            ?: mutableMapOf()
    }

    private fun writeAll(context: Context, all: Map<Int, Snapshot>) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        prefs.edit { putString(PREF_KEY, Gson().toJson(all)) }
    }

    data class Snapshot(
        val markers: Map<Int, Int> = emptyMap(),
        val quantities: Map<Int, Double> = emptyMap()
    )
}
