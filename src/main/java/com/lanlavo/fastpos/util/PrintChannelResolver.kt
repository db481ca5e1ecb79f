/*
 * Picks which printer, if any, a saved document goes to without asking the user, by combining the
 * per-operation channel state from PrintOnSaveChannels with the payment check in
 * FiscalPrintPaymentRules.
 */
package com.lanlavo.fastpos.util

import android.content.Context

/** Решава автоматично канал печат след запис — печатар или фискален. */
object PrintChannelResolver {
    /**
     * Returns null both when nothing should print and when both channels are active, so callers
     * use shouldOfferChoice to tell the two apart; fiscal is also dropped when the payment rules
     * reject the method.
     */
    fun resolveAuto(
        context: Context,
        printOnSaveKey: String,
        paymentMethod: Int = 1,
        paymentTypeName: String? = null
    ): PrintChannel? {
        if (PrintOnSaveChannels.needsPrintDestinationChoice(context, printOnSaveKey)) return null
        if (PrintOnSaveChannels.isThermalChannelActive(context, printOnSaveKey)) {
            return PrintChannel.THERMAL
        }
        if (PrintOnSaveChannels.isFiscalChannelActive(context, printOnSaveKey) &&
            FiscalPrintPaymentRules.allowsFiscalBonPrint(paymentMethod, paymentTypeName)
        ) {
            return PrintChannel.FISCAL
        }
        return null
    }

    fun shouldOfferChoice(context: Context, printOnSaveKey: String): Boolean =
        PrintOnSaveChannels.needsPrintDestinationChoice(context, printOnSaveKey)

    fun canPrintThermal(context: Context, printOnSaveKey: String): Boolean =
        PrintOnSaveChannels.isThermalChannelActive(context, printOnSaveKey)

    /**
     * Same fiscal test as resolveAuto, with paymentMethod defaulting to 1 there as well.
     */
    fun canPrintFiscal(
        context: Context,
        printOnSaveKey: String,
        paymentMethod: Int = 1,
        paymentTypeName: String? = null
    ): Boolean = PrintOnSaveChannels.isFiscalChannelActive(context, printOnSaveKey) &&
        FiscalPrintPaymentRules.allowsFiscalBonPrint(paymentMethod, paymentTypeName)
}
