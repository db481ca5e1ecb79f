/*
 * Detects a change of the Manager IP:port, counts the saved work that switching would discard,
 * builds the warning text, and then wipes cached, draft and per-user preferences before restarting
 * the process. isEndpointChanged and savedWorkSummary only read the legacy settings and the
 * pending-operations store. applyNewEndpointAndRestart rewrites those settings and ends the
 * process, so buildRestartDialogMessage has to be called before it. A blank stored or saved port
 * falls back to 18701.
 */
package com.lanlavo.fastpos.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.fastpos.data.local.PendingOperationsStore
import com.lanlavo.fastpos.data.local.QueueEntryKind
import com.lanlavo.fastpos.data.network.RetrofitClient

/**
 * При смяна на IP:порт на Мениджъра — изчиства локалните кешове, черновите и данните за обекта/потребителя и рестартира приложението.
 */
object ManagerConnectionReset {
    /**
     * Holds pending work counts keyed by the Bulgarian operation label, in DRAFT_LABEL_ORDER
     * order; hasAnything currently returns the same value as hasDrafts.
     */
    data class SavedWorkSummary(
        val draftCountsByOperation: Map<String, Int>,
    ) {
        val hasDrafts: Boolean get() = draftCountsByOperation.isNotEmpty()
        val hasAnything: Boolean get() = hasDrafts
    }

    private val TYPED_DRAFT_KEYS = listOf(
        "order_draft_json_sale",
        "order_draft_json_purchase",
        "order_draft_json_transfer",
        "order_draft_json_write_off",
        "order_draft_json_revision",
        "order_draft_json_labels",
    )

    /**
     * Adds the old shared draft key so that applyNewEndpointAndRestart removes it too;
     * savedWorkSummary reads that key separately, not through this list.
     */
    private val ORDER_DRAFT_KEYS = TYPED_DRAFT_KEYS + "order_draft_json"

    private val DRAFT_KEY_TO_LABEL = mapOf(
        "order_draft_json_sale" to "Продажба",
        "order_draft_json_purchase" to "Доставка",
        "order_draft_json_transfer" to "Трансфер",
        "order_draft_json_write_off" to "Изписване",
        "order_draft_json_revision" to "Ревизия",
        "order_draft_json_labels" to "Етикети",
        "order_draft_json" to "Продажба",
    )

    /**
     * Sets the display order for the summary; a label missing from this list would sort after all
     * listed ones.
     */
    private val DRAFT_LABEL_ORDER = listOf(
        "Продажба",
        "Доставка",
        "Трансфер",
        "Изписване",
        "Ревизия",
        "Етикети",
    )

    private val OFFLINE_CACHE_KEYS = listOf(
        "offline_items_json",
        "offline_item_groups_json",
        "offline_partners_json",
        "offline_partner_groups_json",
        "offline_locations_json",
        "offline_location_groups_json",
        "offline_users_json",
        "offline_user_groups_json",
        "offline_store_json",
        "offline_store_lots_json",
        "offline_price_rules_json",
    )

    /**
     * A blank port becomes the default, e.g. ("host ", " ") gives "host:18701".
     */
    fun normalizedEndpoint(ip: String, port: String): String {
        val safePort = port.trim().ifEmpty { "18701" }
        return "${ip.trim()}:$safePort"
    }

    fun isEndpointChanged(context: Context, newIp: String, newPort: String): Boolean {
        val p = AppUserPreferences.legacyAppSettings(context)
        val oldIp = p.getString("manager_ip", "")?.trim().orEmpty()
        // No stored IP means nothing was configured yet, so the switch counts as unchanged and no
        // reset is triggered.
        if (oldIp.isEmpty()) return false
        val oldPort = p.getString("manager_port", "18701")?.trim().orEmpty()
            .ifEmpty { "18701" }
        // Only the stored port gets the default, so a stored "18701" compared with a new blank
        // port reports a change.
        return oldIp != newIp.trim() || oldPort != newPort.trim()
    }

    fun savedWorkSummary(context: Context): SavedWorkSummary {
        val p = AppUserPreferences.legacyAppSettings(context)
        val counts = linkedMapOf<String, Int>()

        // The sale draft is only checked for blankness here, not with isNonEmptyOrderDraftJson,
        // because it only decides whether the old shared draft is counted.
        val saleDraft = p.getString("order_draft_json_sale", "")?.trim().orEmpty()
        for (key in TYPED_DRAFT_KEYS) {
            val raw = p.getString(key, "")?.trim().orEmpty()
            if (!isNonEmptyOrderDraftJson(raw)) continue
            val label = DRAFT_KEY_TO_LABEL[key] ?: continue
            addCount(counts, label)
        }
        // Старата обща чернова се брои като продажба само ако няма отделна чернова за продажба.
        val legacyDraft = p.getString("order_draft_json", "")?.trim().orEmpty()
        if (saleDraft.isBlank() && isNonEmptyOrderDraftJson(legacyDraft)) {
            addCount(counts, "Продажба")
        }

        // Any non-blank pending revision payload counts as one revision.
        val revisionPending = p.getString("pending_revision_send_json", null)
        if (!revisionPending.isNullOrBlank()) addCount(counts, "Ревизия")

        // Each queued pending operation adds one to its label, so counts can exceed one per
        // operation.
        val queue = PendingOperationsStore.get(context).pendingEntries()
        for (entry in queue) {
            addCount(counts, queueEntryDraftLabel(entry.operationType, entry.kind))
        }

        // sortedBy is stable and associate keeps insertion order, so the resulting map iterates in
        // DRAFT_LABEL_ORDER order.
        val ordered = counts.entries
            .sortedBy { DRAFT_LABEL_ORDER.indexOf(it.key).takeIf { i -> i >= 0 } ?: DRAFT_LABEL_ORDER.size }
            .associate { it.key to it.value }
        return SavedWorkSummary(ordered)
    }

    private fun addCount(counts: MutableMap<String, Int>, label: String, delta: Int = 1) {
        // Zero or negative deltas are ignored, so a label never appears with a count below one.
        if (delta <= 0) return
        counts[label] = (counts[label] ?: 0) + delta
    }

    /**
     * Entries of kind TRANSFER always map to transfer. MI_DRAFT entries map type 8 to sale, while
     * other kinds map 8 to transfer; types 1, 4 and 11 map the same way for both.
     */
    private fun queueEntryDraftLabel(operationType: Int, kind: QueueEntryKind): String = when {
        kind == QueueEntryKind.TRANSFER -> "Трансфер"
        kind == QueueEntryKind.MI_DRAFT -> when (operationType) {
            1 -> "Доставка"
            4 -> "Ревизия"
            11 -> "Изписване"
            else -> "Продажба"
        }
        else -> when (operationType) {
            1 -> "Доставка"
            11 -> "Изписване"
            4 -> "Ревизия"
            8 -> "Трансфер"
            else -> "Продажба"
        }
    }

    private fun isNonEmptyOrderDraftJson(raw: String): Boolean {
        if (raw.isBlank()) return false
        // Unparseable text or JSON that is not an object yields null here and counts as no draft.
        val obj = runCatching { Gson().fromJson(raw, JsonObject::class.java) }.getOrNull() ?: return false
        val rows = obj.getAsJsonArray("rows")
        // A draft counts as real work if any one of these fields is filled: rows, note, discount,
        // partner, location, transfer destination or linked documents; the first match returns
        // true.
        if (rows != null && rows.size() > 0) return true
        val note = obj.get("note")?.asString?.trim()
        if (note != null && note.isNotEmpty()) return true
        val discount = obj.get("documentDiscountPercent")
        // The 0.0001 threshold treats near-zero floating discounts as no discount.
        if (discount != null && discount.asDouble > 0.0001) return true
        val partnerId = obj.get("partnerId")
        if (partnerId != null && partnerId.asInt > 0) return true
        val locationId = obj.get("locationId")
        if (locationId != null && locationId.asInt > 0) return true
        val transferDestinationId = obj.get("transferDestinationId")
        if (transferDestinationId != null && transferDestinationId.asInt > 0) return true
        val deliveryDocs = obj.getAsJsonArray("linkedDeliveryRequestDocuments")
        if (deliveryDocs != null && deliveryDocs.size() > 0) return true
        val customerOrderDocs = obj.getAsJsonArray("linkedCustomerOrderDocuments")
        return customerOrderDocs != null && customerOrderDocs.size() > 0
    }

    /**
     * For example {Продажба=2, Ревизия=1} becomes "Продажба - 2 бр, Ревизия - 1 бр".
     */
    private fun formatDraftCounts(counts: Map<String, Int>): String =
        counts.entries.joinToString(", ") { (label, n) -> "$label - $n бр" }

    fun buildRestartDialogMessage(summary: SavedWorkSummary): String = buildString {
        append("Въведени са нови настройки за връзка с Мениджъра. ")
        append("Приложението трябва да се рестартира, за да зареди данни от новата база (обект, потребител, номенклатури).")
        // The deletion warning is added only when at least one label has a count.
        if (summary.hasDrafts) {
            append("\n\n")
            append("Има запазена работа")
            append(" — чернови: ")
            append(formatDraftCounts(summary.draftCountsByOperation))
            append(". Тя ще бъде изтрита.")
        }
    }

    fun applyNewEndpointAndRestart(
        context: Context,
        managerIp: String,
        managerPort: String,
        managerDatabaseName: String,
    ) {
        val p = AppUserPreferences.legacyAppSettings(context)
        // commit = true writes synchronously, so the removals and new endpoint are on disk before
        // the process exits in restartApp.
        p.edit(commit = true) {
            for (key in OFFLINE_CACHE_KEYS) remove(key)
            for (key in ORDER_DRAFT_KEYS) remove(key)
            remove("offline_orders_json")
            remove("pending_revision_send_json")
            remove("object_id")
            remove("object_name")
            remove("user_name")
            remove("user_id")
            remove("license_valid_until")
            remove("allowed_object_ids")
            remove("device_token")
            remove("manager_device_id")
            remove("cached_data_generation")
            remove("cached_object_id")
            remove("cached_manager_endpoint")
            remove("cached_user_id")
            remove("pending_settlement_apply")
            remove("pending_settlement_partner_id")
            remove("pending_settlement_document_number")
            remove("pending_settlement_amount_str")
            remove("pending_settlement_operation_type")
            // The new endpoint is written in the same edit as the removals, so it is saved
            // together with them.
            putString("manager_ip", managerIp.trim())
            putString("manager_port", managerPort.trim().ifEmpty { "18701" })
            putString("manager_db_name", managerDatabaseName.trim())
        }
        // Called after the commit, so any settings it reads already hold the new endpoint.
        RetrofitClient.init(context.applicationContext)
        restartApp(context)
    }

    private fun restartApp(context: Context) {
        val app = context.applicationContext
        // If the package has no launch intent, no activity is started, but the process still exits
        // below.
        app.packageManager.getLaunchIntentForPackage(app.packageName)?.apply {
            // CLEAR_TASK together with NEW_TASK starts the launcher activity in a fresh task,
            // dropping the old back stack.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            app.startActivity(this)
        }
        (context as? Activity)?.finishAffinity()
        // Ending the VM discards all in-memory state, so the next start loads only from the
        // cleared preferences.
        Runtime.getRuntime().exit(0)
    }
}
