package com.lanlavo.fastpos.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Единый парсинг «скрытых» операций
 * (хранение: [PREF_KEY], запятая-разделённые ID контролов).
 */
object OperationPermissions {

    /**
     * Stored value is a comma-separated list of control IDs; an ID containing a comma cannot
     * round-trip through load.
     */
    const val PREF_KEY = "blocked_controls"

    const val CTRL_SALES = "mnuOperSales"
    const val CTRL_REFUND = "mnuOperRefund"
    const val CTRL_WRITE_OUT = "mnuOperWriteOut"
    const val CTRL_DELIVERIES = "mnuOperDeliveries"
    /**
     * The ID is the deliveries ID with the sub-control name appended; it is checked separately
     * from CTRL_DELIVERIES, so blocking deliveries leaves it unaffected.
     */
    const val CTRL_DELIVERY_UPDATE_SALE_PRICES = "mnuOperDeliveriesmnuUpdateSalePrices"
    const val CTRL_TRANSFER = "mnuOperTransfer"
    const val CTRL_NOTES = "mnuOperNotes"
    const val CTRL_INVOICE = "mnuOperInvoice"
    const val CTRL_INVOICE_PUBLISH = "mnuOperInvoicePublish"
    const val CTRL_ISSUE_TAX_DOCS = "mnuOperIssueTaxDocuments"
    const val CTRL_EDIT_ADMINISTRATE = "mnuEditAdministrate"
    const val CTRL_EDIT_ADMIN_REVISION = "mnuEditAdminRevision"
    const val CTRL_PRINT_BARCODES = "mnuEditGoodsbtnPrintBarcodes"
    const val CTRL_OTHER = "mnuOther"
    const val CTRL_OTHER_SETUP = "mnuOtherSetup"

    /** Нормализует (trim, без пустых, сортировка) и сохраняет блокировки. */
    fun storeBlockedControls(prefs: SharedPreferences, blocked: Collection<String>) {
        // Trimming, dropping blanks and sorting make equal sets store the same string, e.g. [" b",
        // "a", ""] becomes "a,b"; duplicates collapse.
        val value = blocked
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSortedSet()
            .joinToString(",")
        // apply() writes asynchronously; an empty collection stores "", which load reads as no
        // blocks.
        prefs.edit().putString(PREF_KEY, value).apply()
    }

    fun loadBlockedControls(prefs: SharedPreferences): Set<String> {
        // Missing key and blank value both mean nothing is blocked.
        val raw = prefs.getString(PREF_KEY, "").orEmpty()
        if (raw.isBlank()) return emptySet()
        // Entries are trimmed on load too, so "a, b,,c" yields {a, b, c}.
        return raw.split(',')
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    fun loadBlockedControls(context: Context): Set<String> {
        // Reads from the "app_settings" file, which must match the prefs passed to
        // storeBlockedControls.
        return loadBlockedControls(context.getSharedPreferences("app_settings", Context.MODE_PRIVATE))
    }

    /** Продажа доступна, только если не запрещён блок «Продажи». */
    fun isSaleAllowed(blocked: Set<String>): Boolean = !blocked.contains(CTRL_SALES)

    /** Списание: запрет самой подсистемы «Операции → Списание». */
    fun isWriteOffAllowed(blocked: Set<String>): Boolean = !blocked.contains(CTRL_WRITE_OUT)

    /** Поставки = приём товара. */
    fun isDeliveryAllowed(blocked: Set<String>): Boolean = !blocked.contains(CTRL_DELIVERIES)

    /** Перемещение: запрет подсистемы «Операции → Перемещение». */
    fun isTransferAllowed(blocked: Set<String>): Boolean = !blocked.contains(CTRL_TRANSFER)

    /** Возврат/сторно кредита = Возвраты + Кредитные ноты одной проверкой. */
    fun isStornoCreditAllowed(blocked: Set<String>): Boolean =
        !blocked.contains(CTRL_REFUND) && !blocked.contains(CTRL_NOTES)

    /** Ревизия доступна, только если не запрещён ни один из двух пунктов ревизии. */
    fun isRevisionAllowed(blocked: Set<String>): Boolean =
        !blocked.contains(CTRL_EDIT_ADMINISTRATE) && !blocked.contains(CTRL_EDIT_ADMIN_REVISION)

    /** Печать этикеток. */
    fun isLabelsAllowed(blocked: Set<String>): Boolean = !blocked.contains(CTRL_PRINT_BARCODES)

    /** Разрешено ли исправлять цену продажи во время приёмки (отдельно от самого приёма). */
    fun canUpdateSalePriceInDelivery(blocked: Set<String>): Boolean =
        !blocked.contains(CTRL_DELIVERY_UPDATE_SALE_PRICES)

    /** Настройки недоступны, если запрещён весь блок «Ещё» или «Ещё → Настройки». */
    fun isSettingsAllowed(blocked: Set<String>): Boolean =
        !blocked.contains(CTRL_OTHER) && !blocked.contains(CTRL_OTHER_SETUP)

    /**
     * Счета доступны, только если не запрещён ни один из пунктов: накладная,
     * публикация накладной и выдача налоговых документов.
     */
    fun isInvoicingAllowed(blocked: Set<String>): Boolean =
        !blocked.contains(CTRL_INVOICE)
            && !blocked.contains(CTRL_INVOICE_PUBLISH)
            && !blocked.contains(CTRL_ISSUE_TAX_DOCS)
}
