/*
 * Pairs each storno reason with a string code and a label, and resolves codes back to reasons.
 */
package com.lanlavo.fastpos.util

enum class StornoFiscalBonReason(val code: String, val label: String) {
    RETURN("1", "Връщане/рекламация"),
    OPERATOR_ERROR("0", "Операторска грешка"),
    TAX_BASE_REDUCTION("2", "Намаляване на данъчната основа");

    /**
     * Input is trimmed before matching, so " 2 " gives TAX_BASE_REDUCTION.
     */
    companion object {
        // Unknown or missing codes fall back to RETURN.
        fun fromCode(raw: String?): StornoFiscalBonReason =
            entries.firstOrNull { it.code == raw?.trim() } ?: RETURN
    }
}
