/*
 * Keeps queued POS sales as a single Gson-serialized JSON array string in user preferences. Every
 * change reads the whole list with loadAll, edits it in memory and writes it back with saveAll.
 * Because of this, entries that loadAll filters out are also dropped from storage on the next
 * write. Entries are keyed by id and kept ordered by queuedAtMs.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/** POS satış növbəsini istifadəçi ayarlarında JSON kimi saxlayır. */
object PosSaleQueueStore {

    private const val PREF_POS_SALE_QUEUE_JSON = "pos_sale_queue_json"
    private val gson = Gson()

    data class QueuedPosSale(
        @SerializedName("id") val id: String,
        @SerializedName("partner_id") val partnerId: Int,
        @SerializedName("partner_name") val partnerName: String,
        @SerializedName("note") val note: String = "",
        @SerializedName("document_discount_percent") val documentDiscountPercent: Double = 0.0,
        @SerializedName("rows") val rows: List<QueuedPosSaleRow> = emptyList(),
        @SerializedName("queued_at_ms") val queuedAtMs: Long = System.currentTimeMillis()
    )

    data class QueuedPosSaleRow(
        @SerializedName("item_id") val itemId: Int,
        @SerializedName("quantity") val quantity: Double,
        @SerializedName("price_out") val priceOut: Double,
        @SerializedName("price_in") val priceIn: Double? = null,
        @SerializedName("line_discount_percent") val lineDiscountPercent: Double = 0.0,
        @SerializedName("lot") val lot: String? = null,
        @SerializedName("lot_id") val lotId: Int? = null,
        @SerializedName("lot_end_date") val lotEndDate: String? = null,
        @SerializedName("lot_production_date") val lotProductionDate: String? = null,
        @SerializedName("lot_serial_no") val lotSerialNo: String? = null,
        @SerializedName("storage_location") val storageLocation: String? = null,
        @SerializedName("vat_rate_percent") val vatRatePercent: Double? = null,
        @SerializedName("user_overridden_price") val userOverriddenPrice: Boolean = false,
        @SerializedName("line_note") val lineNote: String? = null
    )

    fun loadAll(context: Context): List<QueuedPosSale> {
        val prefs = AppUserPreferences.prefs(context)
        // A missing key yields "[]", which parses to an empty list.
        val raw = prefs.getString(PREF_POS_SALE_QUEUE_JSON, "[]") ?: "[]"
        val type = object : TypeToken<List<QueuedPosSale>>() {}.type
        // Malformed JSON makes fromJson throw, and runCatching turns that into an empty list. A
        // literal JSON null also becomes an empty list. The filter then drops entries with a blank
        // id, a partnerId of zero or less, or no rows.
        return runCatching { gson.fromJson<List<QueuedPosSale>>(raw, type) ?: emptyList() }
            .getOrDefault(emptyList())
            .filter { it.id.isNotBlank() && it.partnerId > 0 && it.rows.isNotEmpty() }
    }

    fun saveAll(context: Context, entries: List<QueuedPosSale>) {
        AppUserPreferences.prefs(context).edit()
            .putString(PREF_POS_SALE_QUEUE_JSON, gson.toJson(entries))
            .commit()
    }

    fun enqueue(context: Context, entry: QueuedPosSale) {
        val next = loadAll(context).toMutableList()
        // Removing any same-id entry first makes enqueue replace rather than duplicate. sortedBy
        // is stable, so a new entry with queuedAtMs 5 lands before an existing one at 7, and equal
        // times keep insertion order.
        next.removeAll { it.id == entry.id }
        next.add(entry)
        saveAll(context, next.sortedBy { it.queuedAtMs })
    }

    fun remove(context: Context, id: String) {
        saveAll(context, loadAll(context).filterNot { it.id == id })
    }
}
