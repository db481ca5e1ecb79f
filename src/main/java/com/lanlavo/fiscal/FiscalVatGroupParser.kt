/*
 * Maps VAT group names or rates to the Cyrillic letters А–Г. toGroupCTaxCode builds on
 * fromVatGroupName and, when no letter is found, falls back to digits in the name or "1".
 */
package com.lanlavo.fiscal

/** Превращает названия групп НДС в буквы А/Б/В/Г. */
object FiscalVatGroupParser {
    private val VALID = setOf('А', 'Б', 'В', 'Г')

    fun fromVatGroupName(vatGroupName: String?): String? {
        val src = vatGroupName?.trim().orEmpty()
        if (src.isEmpty()) return null
        if (src.length == 1 && src[0] in VALID) return src
        // The last valid letter wins: "Группа Б" filters to "ГБ" and gives "Б".
        return src
            .filter { it in VALID }
            .takeIf { it.isNotEmpty() }
            ?.last()
            ?.toString()
    }

    /** Номер группы налога: 1=А, 2=Б, 3=В, 4=Г; иначе цифры из названия или "1". */
    fun toGroupCTaxCode(vatGroupName: String?): String =
        when (fromVatGroupName(vatGroupName)) {
            "А" -> "1"
            "Б" -> "2"
            "В" -> "3"
            "Г" -> "4"
            else -> {
                // All digits are joined, so "VAT 12" gives "12".
                val digit = vatGroupName
                    ?.filter { it.isDigit() }
                    ?.takeIf { it.isNotBlank() }
                digit ?: "1"
            }
        }

    fun fromVatRatePercent(rate: Double?): String? {
        if (rate == null || !rate.isFinite()) return null
        return when {
            // Rates at or below 0.001, negatives included, give "А".
            rate <= 0.001 -> "А"
            rate in 8.0..10.5 -> "Г"
            else -> "Б"
        }
    }
}
