package com.lanlavo.fastpos.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-operation preferences: MI draft flags, auto quantity = 1 on scan and the Revision
 * auto settlement cash switch.
 */
object OperationDraftPreferences {

    enum class Op(
        val key: String,
        val displayName: String,
        val miDraftKind: String
    ) {
        Sale("op_mi_draft_sale", "Продажба", "Sale"),
        WriteOff("op_mi_draft_write_off", "Изписване", "WriteOut"),
        Delivery("op_mi_draft_delivery", "Доставка", "Delivery"),
        /** No MI draft; see [isSupported]. */
        Transfer("op_mi_draft_transfer", "Трансфер", "Transfer"),
        Revision("op_mi_draft_revision", "Ревизия", "Revision"),
        /** No MI draft; see [isSupported]. */
        Labels("op_mi_draft_labels", "Етикети", "Labels")
    }

    /** Transfer and Labels never get a MI draft document. */
    fun isSupported(op: Op): Boolean = op != Op.Transfer && op != Op.Labels

    /** Maps flow flags to an Op: revision first, then purchase (Delivery), transfer, write-off, else Sale. */
    fun opForFlows(
        isPurchase: Boolean,
        isRevision: Boolean,
        isTransfer: Boolean,
        isWriteOff: Boolean = false
    ): Op = when {
        // Order matters when several flags are true: revision wins over purchase, so isPurchase
        // and isRevision both true gives Revision.
        isRevision -> Op.Revision
        isPurchase -> Op.Delivery
        isTransfer -> Op.Transfer
        isWriteOff -> Op.WriteOff
        else -> Op.Sale
    }

    fun prefs(context: Context): SharedPreferences = AppUserPreferences.prefs(context)

    fun isMiDraftEnabled(context: Context, op: Op): Boolean {
        if (!isSupported(op)) return false
        val p = prefs(context)
        return p.getBoolean(op.key, false)
    }

    fun setMiDraftEnabled(context: Context, op: Op, enabled: Boolean) {
        // For Transfer and Labels the key is always written as false, whatever was asked, so a
        // stale true cannot linger in storage.
        if (!isSupported(op)) {
            prefs(context).edit().putBoolean(op.key, false).apply()
            return
        }
        prefs(context).edit().putBoolean(op.key, enabled).apply()
    }

    /**
     * Matching ignores case and accepts the English kind, the display name and extra spellings;
     * "WriteOut" and "write_off" both give WriteOff, and null or unknown text gives null.
     */
    fun parseKind(name: String?): Op? = when (name?.lowercase()) {
        "sale", "продажба" -> Op.Sale
        "writeout", "write_off", "writeoff", "изписване" -> Op.WriteOff
        "delivery", "доставка" -> Op.Delivery
        "transfer", "трансфер" -> Op.Transfer
        "revision", "ревизия" -> Op.Revision
        "labels", "етикети" -> Op.Labels
        else -> null
    }

    // --- Auto quantity = 1 on scan, per operation ---

    const val KEY_AUTO_QTY_LEGACY_MIGRATED = "op_auto_qty_one_legacy_migrated"

    // --- Revision auto settlement cash ---
    const val KEY_REVISION_AUTO_SETTLEMENT_CASH = "op_revision_auto_settlement_cash"

    /**
     * These keys are separate from the MI draft keys in [Op.key], so both switches can be stored
     * for one operation.
     */
    fun autoQtyOneKey(op: Op): String = when (op) {
        Op.Sale -> "op_auto_qty_one_sale"
        Op.WriteOff -> "op_auto_qty_one_write_off"
        Op.Delivery -> "op_auto_qty_one_delivery"
        Op.Transfer -> "op_auto_qty_one_transfer"
        Op.Revision -> "op_auto_qty_one_revision"
        Op.Labels -> "op_auto_qty_one_labels"
    }

    /**
     * One-time: seeds every per-operation key from the legacy "scanner_default_qty_one" value
     * and marks the migration as done.
     */
    fun migrateLegacyAutoQtyOne(context: Context) {
        val p = prefs(context)
        // Runs on every read of a per-operation switch; the flag makes later calls return here, so
        // user changes made after seeding are never overwritten.
        if (p.getBoolean(KEY_AUTO_QTY_LEGACY_MIGRATED, false)) return
        val legacy = p.getBoolean("scanner_default_qty_one", false)
        // The flag goes into the same editor as the seeded values, so both are applied together
        // and a half-finished migration is never recorded as done.
        val e = p.edit().putBoolean(KEY_AUTO_QTY_LEGACY_MIGRATED, true)
        // Seeds every operation, Transfer and Labels included, with the single legacy value; if it
        // was never set, all start as false.
        for (op in Op.entries) {
            e.putBoolean(autoQtyOneKey(op), legacy)
        }
        e.apply()
    }

    /**
     * Migration runs first so a user who had only the legacy switch sees that value for each
     * operation.
     */
    fun isAutoQtyOneEnabledForOperation(context: Context, op: Op): Boolean {
        migrateLegacyAutoQtyOne(context)
        return prefs(context).getBoolean(autoQtyOneKey(op), false)
    }

    fun setAutoQtyOneForOperation(context: Context, op: Op, enabled: Boolean) {
        prefs(context).edit().putBoolean(autoQtyOneKey(op), enabled).apply()
    }

    fun isRevisionAutoSettlementCashEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_REVISION_AUTO_SETTLEMENT_CASH, false)

    fun setRevisionAutoSettlementCashEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_REVISION_AUTO_SETTLEMENT_CASH, enabled).apply()
    }

    /**
     * Applies the per-operation "auto quantity = 1 on scan" switch only when the scanner mode
     * is not "none"; false otherwise.
     */
    fun isAutoQtyOneSettingOn(context: Context, op: Op, scannerMode: String): Boolean =
        scannerMode != "none" && isAutoQtyOneEnabledForOperation(context, op)
}
