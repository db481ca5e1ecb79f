package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.CreateOperationDTO

/**
 * يجمّع الإجمالي من سطور التسليم.
 */
object OperationDocumentTotals {

    fun roundMoney(v: Double): Double = kotlin.math.round(v * 100.0) / 100.0

    fun unitPriceForSubmitRow(row: CreateOperationDTO): Double {
        // النوعان 1 و 42 يستخدمان سعر الشراء، والباقي سعر البيع
        return when (row.operationType) {
            1, 42 -> row.priceIn
            else -> row.priceOut
        }
    }

    /**
     * إجمالي نهائي بعد الخصم والضريبة، مقرّب لمنزلتين.
     * @param vatRateForGoodId نسبة الضريبة % للصنف عند عدم ضمّها في السعر.
     */
    fun totalFromSubmitRows(
        rows: List<CreateOperationDTO>,
        vatIncluded: Boolean,
        vatRateForGoodId: (Int) -> Double = { 0.0 },
        maxDiscountPercent: Double = 100.0
    ): Double {
        if (rows.isEmpty()) return 0.0
        // The cap is clamped so out-of-range limits cannot produce negative or boosted prices.
        val maxPct = maxDiscountPercent.coerceIn(0.0, 100.0)
        var net = 0.0
        var taxIfExcluded = 0.0
        rows.forEach { row ->
            val safeDiscount = row.discount.coerceIn(0.0, maxPct)
            val unit = unitPriceForSubmitRow(row)
            // Example: qtty 2, price 10, discount 15% gives 17.0 before tax.
            val afterDisc = row.qtty * unit * (1.0 - safeDiscount / 100.0)
            net += afterDisc
            if (!vatIncluded) {
                // Tax is added per row on the discounted amount; with vatIncluded the rate
                // function is never called.
                val r = vatRateForGoodId(row.goodId).coerceIn(0.0, 100.0) / 100.0
                taxIfExcluded += afterDisc * r
            }
        }
        val final = if (vatIncluded) net else net + taxIfExcluded
        // Rounding happens once on the total, not per row, to avoid accumulated rounding drift.
        return roundMoney(final)
    }
}
