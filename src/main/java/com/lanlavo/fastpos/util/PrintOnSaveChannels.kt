/*
 * Holds the per-operation "print on save" switches for the receipt printer and the fiscal printer,
 * keyed by a thermal preference key from which the fiscal key is derived. Toggle reads look in the
 * user preferences first and fall back to the legacy app settings, while writes go only to the
 * user preferences. A channel counts as active only when its device is configured and its toggle
 * is on. needsPrintDestinationChoice, isAnyPrintChannelActive and PrintChannelResolver are built
 * on these two channel checks.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import android.content.SharedPreferences

import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/**
 * Операции „Печат след запис“ и двата независими канала:
 * печатар за разписки и фискален принтер за фискален бон — когато уредът е конфигуриран.
 */
object PrintOnSaveChannels {

    const val PREF_FISCAL_PRINT_ON_SAVE_INVOICING = "fiscal_print_on_save_invoicing"
    const val PREF_FISCAL_PRINT_ON_SAVE_SALE = "fiscal_print_on_save_sale"
    const val PREF_FISCAL_PRINT_ON_SAVE_SETTLEMENT = "fiscal_print_on_save_settlement"
    const val PREF_FISCAL_PRINT_ON_SAVE_TRANSFER_REQUEST = "fiscal_print_on_save_transfer_request"
    const val PREF_FISCAL_PRINT_ON_SAVE_DELIVERY = "fiscal_print_on_save_delivery"
    const val PREF_FISCAL_PRINT_ON_SAVE_STORNO_CREDIT = "fiscal_print_on_save_storno_credit"

    /**
     * Each pair is a thermal key and its display label; the keys are the inputs that every other
     * method here expects.
     */
    private val operationPrintItems = listOf(
        "print_on_save_delivery" to "Доставка",
        "print_on_save_sale" to "Продажба",
        "print_on_save_storno_credit" to "Сторно/КИ",
        "print_on_save_transfer_request" to "Заявка за Трансфер",
        "print_on_save_settlement" to "Разплащане",
        "print_on_save_invoicing" to "Фактуриране"
    )

    /**
     * Built once from operationPrintItems and leaves out delivery and transfer request, keeping
     * the same order.
     */
    private val fiscalOperationPrintItems = operationPrintItems.filter { (key, _) ->
        supportsFiscalPrint(key)
    }

    /**
     * Unknown keys come back unchanged, so a fiscal lookup for an unlisted key reads the thermal
     * key itself.
     */
    fun fiscalKeyForThermal(thermalKey: String): String = when (thermalKey) {
        "print_on_save_invoicing" -> PREF_FISCAL_PRINT_ON_SAVE_INVOICING
        "print_on_save_sale" -> PREF_FISCAL_PRINT_ON_SAVE_SALE
        "print_on_save_settlement" -> PREF_FISCAL_PRINT_ON_SAVE_SETTLEMENT
        "print_on_save_transfer_request" -> PREF_FISCAL_PRINT_ON_SAVE_TRANSFER_REQUEST
        "print_on_save_delivery" -> PREF_FISCAL_PRINT_ON_SAVE_DELIVERY
        "print_on_save_storno_credit" -> PREF_FISCAL_PRINT_ON_SAVE_STORNO_CREDIT
        else -> thermalKey
    }

    fun getOperationPrintItems(): List<Pair<String, String>> = operationPrintItems

    fun getFiscalOperationPrintItems(): List<Pair<String, String>> = fiscalOperationPrintItems

    /**
     * Only these two operations are excluded; any other string, including an unlisted key, passes.
     */
    fun supportsFiscalPrint(thermalKey: String): Boolean =
        thermalKey != "print_on_save_delivery" &&
            thermalKey != "print_on_save_transfer_request"

    /**
     * Reads only the given preferences, with no legacy fallback, and defaults to false.
     */
    fun fiscalPrintOnSaveEnabled(prefs: SharedPreferences, thermalKey: String): Boolean {
        if (!supportsFiscalPrint(thermalKey)) return false
        return prefs.getBoolean(fiscalKeyForThermal(thermalKey), false)
    }

    /**
     * Once a key exists in the user preferences, the legacy value is ignored; when neither store
     * has it, OrdersViewModel.printOnSaveEnabled decides the default.
     */
    private fun thermalToggleFromPrefs(
        userPrefs: SharedPreferences,
        legacyPrefs: SharedPreferences,
        thermalKey: String
    ): Boolean = if (userPrefs.contains(thermalKey)) {
        OrdersViewModel.printOnSaveEnabled(userPrefs, thermalKey)
    } else if (legacyPrefs.contains(thermalKey)) {
        OrdersViewModel.printOnSaveEnabled(legacyPrefs, thermalKey)
    } else {
        OrdersViewModel.printOnSaveEnabled(userPrefs, thermalKey)
    }

    /**
     * Same lookup order as the thermal toggle, but a missing fiscal key always defaults to false.
     */
    private fun fiscalToggleFromPrefs(
        userPrefs: SharedPreferences,
        legacyPrefs: SharedPreferences,
        thermalKey: String
    ): Boolean {
        if (!supportsFiscalPrint(thermalKey)) return false
        val key = fiscalKeyForThermal(thermalKey)
        return when {
            userPrefs.contains(key) -> userPrefs.getBoolean(key, false)
            legacyPrefs.contains(key) -> legacyPrefs.getBoolean(key, false)
            else -> userPrefs.getBoolean(key, false)
        }
    }

    /**
     * Reads only AppUserPreferences.prefs, so a fiscal value stored only in the legacy settings
     * counts for isFiscalPrintOnSaveToggleEnabled but not here.
     */
    fun isFiscalPrintOnSaveActive(context: Context, thermalKey: String): Boolean =
        supportsFiscalPrint(thermalKey) &&
            FiscalDevicePreferences.isConfigured(context) &&
            fiscalPrintOnSaveEnabled(AppUserPreferences.prefs(context), thermalKey)

    fun isThermalPrintConfigured(context: Context): Boolean =
        OrdersViewModel.isDocumentPrintConfigured(context)

    fun isFiscalDeviceConfigured(context: Context): Boolean =
        FiscalDevicePreferences.isConfigured(context)

    fun isThermalPrintOnSaveToggleEnabled(context: Context, thermalKey: String): Boolean =
        thermalToggleFromPrefs(
            AppUserPreferences.prefs(context),
            AppUserPreferences.legacyAppSettings(context),
            thermalKey
        )

    fun isFiscalPrintOnSaveToggleEnabled(context: Context, thermalKey: String): Boolean =
        fiscalToggleFromPrefs(
            AppUserPreferences.prefs(context),
            AppUserPreferences.legacyAppSettings(context),
            thermalKey
        )

    /** Активен ли е печатарският канал за операцията (конфигуриран + включен при запис). */
    fun isThermalChannelActive(context: Context, thermalKey: String): Boolean =
        isThermalPrintConfigured(context) &&
            isThermalPrintOnSaveToggleEnabled(context, thermalKey)

    /** Активен ли е фискалният канал (фискал + конфигуриран + включен при запис). */
    fun isFiscalChannelActive(context: Context, thermalKey: String): Boolean =
        supportsFiscalPrint(thermalKey) && isFiscalPrintOnSaveActive(context, thermalKey)

    /**
     * True only when both channels are active, in which case PrintChannelResolver.resolveAuto
     * returns null and the user is asked to choose.
     */
    fun needsPrintDestinationChoice(context: Context, thermalKey: String): Boolean =
        isThermalChannelActive(context, thermalKey) &&
            isFiscalChannelActive(context, thermalKey)

    /**
     * Checks the stored switches only, whether or not either device is configured.
     */
    fun hasBothPrintOnSaveTogglesEnabled(context: Context, thermalKey: String): Boolean =
        isThermalPrintOnSaveToggleEnabled(context, thermalKey) &&
            isFiscalPrintOnSaveToggleEnabled(context, thermalKey)

    fun isAnyPrintChannelActive(context: Context, thermalKey: String): Boolean =
        isThermalChannelActive(context, thermalKey) ||
            (supportsFiscalPrint(thermalKey) &&
                isFiscalChannelActive(context, thermalKey))

    /**
     * Writing to the user preferences makes thermalToggleFromPrefs stop consulting the legacy
     * value for this key.
     */
    fun setThermalPrintOnSave(context: Context, thermalKey: String, enabled: Boolean) {
        AppUserPreferences.putBoolean(context, thermalKey, enabled)
    }

    /**
     * Does nothing for delivery and transfer request, so those fiscal switches cannot be turned on
     * here.
     */
    fun setFiscalPrintOnSave(context: Context, thermalKey: String, enabled: Boolean) {
        if (!supportsFiscalPrint(thermalKey)) return
        AppUserPreferences.putBoolean(
            context,
            fiscalKeyForThermal(thermalKey),
            enabled
        )
    }

    /**
     * Forces the fiscal keys of delivery and transfer request to false, for example writing false
     * under fiscal_print_on_save_delivery.
     */
    fun clearIneligibleFiscalPrefs(context: Context) {
        listOf(
            "print_on_save_delivery",
            "print_on_save_transfer_request"
        ).forEach { key ->
            AppUserPreferences.putBoolean(context, fiscalKeyForThermal(key), false)
        }
    }
}
