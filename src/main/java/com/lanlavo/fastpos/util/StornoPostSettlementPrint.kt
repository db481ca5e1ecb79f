/*
 * Maps facts about a sale being reversed to a print scenario, then to the print options offered
 * for the settlement. resolveScenario is called first. effectiveScenario downgrades the fiscal
 * scenarios when nothing was paid. availablePrintChoices then filters the options by the fiscal
 * and thermal channel checks, both made with the same key string. The object holds no state, and
 * each channel check queries the context again on every call.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

object StornoPostSettlementPrint {

    /**
     * Branch order matters. With no linked sale the result is the complaint protocol even if both
     * flags are set, and invoice plus fiscal bon is tested before either flag alone. Example:
     * (true, true, false) gives CREDIT_NOTE_THERMAL, and (true, false, false) falls through to
     * COMPLAINT_PROTOCOL_ONLY.
     */
    fun resolveScenario(
        hasLinkedSale: Boolean,
        sourceSaleHasInvoice: Boolean,
        sourceSaleHasFiscalBon: Boolean
    ): StornoPostSettlementScenario = when {
        !hasLinkedSale -> StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY
        sourceSaleHasInvoice && sourceSaleHasFiscalBon -> StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE
        sourceSaleHasInvoice -> StornoPostSettlementScenario.CREDIT_NOTE_THERMAL
        sourceSaleHasFiscalBon -> StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT
        else -> StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY
    }

    /** Без принадена сума на стоката няма какво да се сторнира фискално. */
    fun effectiveScenario(
        base: StornoPostSettlementScenario,
        settlementPaid: Double
    ): StornoPostSettlementScenario {
        // Only the two fiscal scenarios are downgraded, and 0.0001 is the zero tolerance. A paid
        // amount of 0.00005 turns STORNO_FISCAL_OR_COMPLAINT into COMPLAINT_PROTOCOL_ONLY, while
        // 0.50 keeps it. CREDIT_NOTE_THERMAL stays as it is whatever the amount.
        return when (base) {
            StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT,
            StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE ->
                if (settlementPaid <= 0.0001) StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY else base
            else -> base
        }
    }

    /**
     * Evaluated on the downgraded scenario, so a fiscal scenario with nothing paid reports false.
     */
    fun requiresFiscalDevice(scenario: StornoPostSettlementScenario, settlementPaid: Double): Boolean =
        when (effectiveScenario(scenario, settlementPaid)) {
            StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT,
            StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE -> true
            else -> false
        }

    fun fiscalRequiredBlockedMessage(): String =
        "За тази операция е нужно издаване на Сторно фискален бон от фискално устройство."

    /**
     * True if either the resolver reports a thermal channel for this key or document printing is
     * configured through OrdersViewModel.
     */
    fun canPrintThermal(ctx: Context): Boolean =
        PrintChannelResolver.canPrintThermal(ctx, "print_on_save_storno_credit") ||
            OrdersViewModel.isDocumentPrintConfigured(ctx)

    fun canPrintFiscal(ctx: Context, paymentMethod: Int, paymentTypeName: String?): Boolean =
        PrintChannelResolver.canPrintFiscal(ctx, "print_on_save_storno_credit", paymentMethod, paymentTypeName)

    fun isComplaintOnly(scenario: StornoPostSettlementScenario): Boolean =
        scenario == StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY

    fun availablePrintChoices(
        ctx: Context,
        scenario: StornoPostSettlementScenario,
        settlementPaid: Double,
        paymentMethod: Int,
        paymentTypeName: String?
    ): List<StornoSettlementPrintChoice> {
        val scen = effectiveScenario(scenario, settlementPaid)
        val fiscalOk = canPrintFiscal(ctx, paymentMethod, paymentTypeName)
        val thermalOk = canPrintThermal(ctx)
        return when (scen) {
            StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY ->
                if (thermalOk) listOf(StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL) else emptyList()
            StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT -> buildList {
                if (fiscalOk) add(StornoSettlementPrintChoice.FISCAL_STORNO_ONLY)
                if (thermalOk) add(StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL)
            }
            StornoPostSettlementScenario.CREDIT_NOTE_THERMAL ->
                if (thermalOk) listOf(StornoSettlementPrintChoice.THERMAL_CREDIT_NOTE_ONLY) else emptyList()
            StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE -> buildList {
                // Both choices that print the storno on the fiscal device need fiscal printing,
                // and the mixed one also needs thermal. The complaint protocol stays as a
                // thermal-only fallback. Example: fiscal available but no thermal gives only
                // FISCAL_STORNO_AND_CREDIT_NOTE_FU.
                if (fiscalOk) {
                    add(StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU)
                    if (thermalOk) add(StornoSettlementPrintChoice.FISCAL_STORNO_FU_THERMAL_CREDIT_NOTE)
                }
                if (thermalOk) add(StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL)
            }
        }
    }

    /**
     * Tests the scenario exactly as passed, with no paid-amount downgrade, and is true only for
     * the two fiscal scenarios.
     */
    fun defersPrintUntilUserChoice(scenario: StornoPostSettlementScenario): Boolean =
        scenario == StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE ||
            scenario == StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT

    /**
     * Uses no scenario at all. Fiscal storno is added first if fiscal printing is possible, then
     * the expense cash order if thermal printing is.
     */
    fun openStornoDebtSettlementPrintChoices(
        ctx: Context,
        paymentMethod: Int,
        paymentTypeName: String?
    ): List<StornoSettlementPrintChoice> = buildList {
        if (canPrintFiscal(ctx, paymentMethod, paymentTypeName)) {
            add(StornoSettlementPrintChoice.FISCAL_STORNO_ONLY)
        }
        if (canPrintThermal(ctx)) {
            add(StornoSettlementPrintChoice.EXPENSE_CASH_ORDER_THERMAL)
        }
    }
}
