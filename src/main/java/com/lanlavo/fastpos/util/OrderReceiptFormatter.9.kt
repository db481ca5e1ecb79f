package com.lanlavo.fastpos.util

object OrderReceiptFormatter {

    data class SettlementReceiptDocLine(
        val operationLabel: String,
        val operationType: Int,
        val documentNumber: Int,
        val dateText: String?,
        val amount: Double,
        val isIncome: Boolean,
        val openDebtBefore: Double = 0.0
    )

    data class SettlementReceiptTotals(
        val totalDebtBefore: Double = 0.0,
        val paidAmount: Double = 0.0,
        val partnerBalanceAfter: Double? = null
    )

    private data class SettlementReceiptAmounts(
        val allIncome: Boolean,
        val allExpense: Boolean,
        val incomeSum: Double,
        val expenseSum: Double
    ) {
        val title: String
            get() = when {
                allIncome -> "ПРИХОДЕН КАСОВ ОРДЕР"
                allExpense -> "РАЗХОДЕН КАСОВ ОРДЕР"
                else -> "ПРИХОД / РАЗХОД"
            }

        val totalLabel: String
            get() = if (expenseSum > 0.0001) "Разход:" else "Приход:"

        val totalAmount: Double
            get() = incomeSum + expenseSum

        companion object {
            fun from(docs: List<SettlementReceiptDocLine>): SettlementReceiptAmounts {
                val incomeSum = docs.filter { it.isIncome }.sumOf { it.amount }
                val expenseSum = docs.filter { !it.isIncome }.sumOf { it.amount }
                // The emptiness check is needed because all() is true on an empty list. Without
                // it, an empty list would get the income title instead of the mixed one.
                val allIncome = docs.isNotEmpty() && docs.all { it.isIncome }
                val allExpense = docs.isNotEmpty() && docs.all { !it.isIncome }
                return SettlementReceiptAmounts(
                    allIncome = allIncome,
                    allExpense = allExpense,
                    incomeSum = incomeSum,
                    expenseSum = expenseSum
                )
            }
        }
    }

    private class TextLineWriter(
        private val L: LineLayout,
        private val fiscalDevice: Boolean = false
    ) {
        private val _lines = mutableListOf<String>()

        /**
         * Returns a copy, so callers cannot change the writer's buffer.
         */
        val lines: List<String>
            get() = _lines.toList()

        fun write(text: String) {
            // Drops only trailing newline and carriage-return characters, so a caller's line break
            // never creates an extra empty entry. Leading text and inner breaks are kept.
            _lines.add(text.trimEnd('\n', '\r'))
        }

        fun blank() = write("")

        fun writeCentered(text: String) {
            L.chunkToWidth(text).forEach { chunk ->
                val line = if (fiscalDevice) L.centerInFullWidth(chunk) else L.centerInWidth(chunk)
                write(line)
            }
        }

        fun writeLeft(prefix: String, value: String?) {
            val v = dashIfBlank(value)
            L.wrapName(prefix, v).forEach { write(it) }
        }
    }

}
