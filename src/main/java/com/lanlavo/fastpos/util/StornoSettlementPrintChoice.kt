/*
 * Print options, each with a display label and a description. requiresStornoFiscalForm marks the
 * three options that include a fiscal storno, and printsFiscalStorno returns the same answer for
 * every option.
 */
package com.lanlavo.fastpos.util

enum class StornoSettlementPrintChoice(
    val label: String,
    val description: String
) {
    /**
     * Shares its label with the next option, so only the description tells the two apart in a
     * picker.
     */
    FISCAL_STORNO_AND_CREDIT_NOTE_FU(
        "Сторно фискален бон + Кредитно известие",
        "И двата документа от фискалното устройство"
    ),
    /** Сторно от ФУ + кредитно известие (кредитно — от нефискален принтер). */
    FISCAL_STORNO_FU_THERMAL_CREDIT_NOTE(
        "Сторно фискален бон + Кредитно известие",
        "Сторно от ФУ, кредитно известие от нефискален принтер"
    ),
    COMPLAINT_PROTOCOL_THERMAL(
        "Протокол за рекламация",
        "Печат от нефискален принтер"
    ),
    FISCAL_STORNO_ONLY(
        "Сторно фискален бон",
        "Подробен печат от фискално устройство"
    ),
    EXPENSE_CASH_ORDER_THERMAL(
        "Разходен касов ордер",
        "Печат от нефискален принтер"
    ),
    THERMAL_CREDIT_NOTE_ONLY(
        "Кредитно известие",
        "Печат от нефискален принтер"
    );

    fun requiresStornoFiscalForm(): Boolean = when (this) {
        FISCAL_STORNO_AND_CREDIT_NOTE_FU,
        FISCAL_STORNO_FU_THERMAL_CREDIT_NOTE,
        FISCAL_STORNO_ONLY -> true
        else -> false
    }

    fun printsFiscalStorno(): Boolean = requiresStornoFiscalForm()
}
