package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Дневна рекапитулация (API може да връща PascalCase или snake_case; Gson е case-sensitive).
 * Дефолти при липсващи полета.
 */
data class RecapitulationReportDTO(
    @SerializedName(value = "sales_count", alternate = ["salesCount", "SalesCount"])
    val salesCount: Int = 0,
    @SerializedName(value = "sales_sum", alternate = ["salesSum", "SalesSum"])
    val salesSum: Double = 0.0,
    @SerializedName(value = "invoices_issued_count", alternate = ["invoicesIssuedCount", "InvoicesIssuedCount"])
    val invoicesIssuedCount: Int = 0,
    @SerializedName(value = "invoices_issued_sum", alternate = ["invoicesIssuedSum", "InvoicesIssuedSum"])
    val invoicesIssuedSum: Double = 0.0,
    @SerializedName(value = "deliveries_count", alternate = ["deliveriesCount", "DeliveriesCount"])
    val deliveriesCount: Int = 0,
    @SerializedName(value = "deliveries_sum", alternate = ["deliveriesSum", "DeliveriesSum"])
    val deliveriesSum: Double = 0.0,
    @SerializedName(value = "invoices_received_count", alternate = ["invoicesReceivedCount", "InvoicesReceivedCount"])
    val invoicesReceivedCount: Int = 0,
    @SerializedName(value = "invoices_received_sum", alternate = ["invoicesReceivedSum", "InvoicesReceivedSum"])
    val invoicesReceivedSum: Double = 0.0,
    @SerializedName(value = "storno_count", alternate = ["stornoCount", "StornoCount"])
    val stornoCount: Int = 0,
    @SerializedName(value = "storno_sum", alternate = ["stornoSum", "StornoSum"])
    val stornoSum: Double = 0.0,
    @SerializedName(value = "credit_notes_count", alternate = ["creditNotesCount", "CreditNotesCount"])
    val creditNotesCount: Int = 0,
    @SerializedName(value = "credit_notes_sum", alternate = ["creditNotesSum", "CreditNotesSum"])
    val creditNotesSum: Double = 0.0,
    @SerializedName(value = "income_sum", alternate = ["incomeSum", "IncomeSum"])
    val incomeSum: Double = 0.0,
    @SerializedName(value = "expense_sum", alternate = ["expenseSum", "ExpenseSum"])
    val expenseSum: Double = 0.0,
    @SerializedName(value = "cash_on_hand", alternate = ["cashOnHand", "CashOnHand"])
    val cashOnHand: Double = 0.0,
    @SerializedName(value = "stock_value", alternate = ["stockValue", "StockValue"])
    val stockValue: Double = 0.0
)
