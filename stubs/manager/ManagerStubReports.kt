// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for sales reports and the
// recapitulation: the documents of a kind with their totals (sales meta), the recapitulation of a
// period, and the settlements report. They read the operations and payments tables (operations by
// period themselves are served by ManagerStubData.kt); invoices are rows of table "invoices"
// ({invoice_number, sales: [{operation_type, document_number}]}).
package stubs.manager

import com.google.gson.JsonObject
import kotlin.math.round

internal fun ManagerStub.installReports() {
    route("GET", "api/proxy/sales/meta") { call ->
        val types = KIND_TYPES[call.q("kind") ?: "sales"] ?: return@route error(400, "Непознат вид: ${call.q("kind")}")
        ok(documentsMeta(types, call))
    }
    route("GET", "api/proxy/reports/recapitulation") { call -> ok(recapitulation(call)) }
    route("GET", "api/proxy/payments/settlements-report") { call -> ok(settlementPayments(call)) }
}

/** The operation types of each kind of document the reports ask for. */
private val KIND_TYPES = mapOf("sales" to setOf(2, 16), "deliveries" to setOf(1, 42), "storno" to setOf(34), "credit" to setOf(27))

private fun money(v: Double) = round(v * 100.0) / 100.0

/** The invoice number of each invoiced document. */
private fun ManagerStub.invoiceNumbers(): Map<Pair<Int, Int>, String?> =
    rows("invoices").flatMap { inv ->
        inv.getAsJsonArray("sales")?.map { it.asJsonObject }.orEmpty()
            .map { (it.int("operation_type") to it.int("document_number")) to inv.str("invoice_number") }
    }.toMap()

/**
 * The lines of each document of [types] that the query's filters take: the object (none or <= 0:
 * all), the user, the document's user time (from inclusive, to exclusive) and its number.
 */
private fun ManagerStub.documents(types: Set<Int>, call: Call): Map<Pair<Int, Int>, List<JsonObject>> {
    val objectId = call.qInt("object_id")?.takeIf { it > 0 }
    val userId = call.qInt("user_id")
    val from = call.q("user_real_time_from")
    val to = call.q("user_real_time_to")
    val number = call.qInt("document_number")
    return rows("operations").filter { it.int("operation_type") in types }
        .groupBy { it.int("operation_type") to it.int("document_number") }
        .filterValues { lines ->
            val head = lines.first()
            val urt = head.str("user_real_time").orEmpty()
            (objectId == null || head.int("object_id") == objectId) && (userId == null || head.int("user_id") == userId) &&
                (from == null || urt >= from) && (to == null || urt < to) && (number == null || head.int("document_number") == number)
        }
}

/** One SaleDocumentMetaDTO row per document, newest first. */
private fun ManagerStub.documentsMeta(types: Set<Int>, call: Call): List<Map<String, Any?>> {
    val invoices = invoiceNumbers()
    val paid = rows("payments").groupBy { it.int("operation_type") to it.int("document_number") }
        .mapValues { (_, ps) -> ps.sumOf { it.dbl("qtty") } }
    return documents(types, call).map { (key, lines) ->
        val head = lines.first()
        val total = documentTotal(lines)
        mapOf(
            "operation_type" to key.first,
            "document_number" to key.second,
            "has_invoice" to (key in invoices),
            "invoice_number" to invoices[key],
            "open_amount" to money((total - (paid[key] ?: 0.0)).coerceAtLeast(0.0)),
            "document_date" to head.str("date"),
            "partner_id" to head.int("partner_id"),
            "partner_name" to head.str("partner_name"),
            "user_real_time" to head.str("user_real_time"),
            "document_total" to total,
            "has_fiscal_bon" to false,
        )
    }.sortedByDescending { it["user_real_time"] as String? }
}

/** The settlements (payments against documents) in SettlementPaymentReportDTO's wire form. */
private fun ManagerStub.settlementPayments(call: Call): List<Map<String, Any?>> {
    val objectId = call.qInt("object_id")?.takeIf { it > 0 }
    val from = call.q("user_real_time_from")
    val to = call.q("user_real_time_to")
    val direction = call.q("direction") ?: "all"
    val method = call.q("payment_method") ?: "all"
    val types = rows("payment_types").associateBy { it.int("id") }
    val partners = rows("partners").associateBy { it.int("id") }
    return rows("payments").mapNotNull { p ->
        val urt = p.str("user_real_time") ?: p.str("date")?.replace('T', ' ')?.let { if (it.length == 10) "$it 00:00:00" else it.take(19) }.orEmpty()
        val paymentMethod = types[p.int("mode")]?.int("payment_method") ?: 0
        // A sale's or debit note's payment comes in; one of a delivery, storno or credit note goes out.
        val income = p.int("operation_type") in setOf(2, 16, 26)
        val taken = (objectId == null || p.int("object_id") == objectId) &&
            (from == null || urt >= from) && (to == null || urt < to) &&
            (direction == "all" || (direction == "income") == income) &&
            (method == "all" || (method == "cash" && paymentMethod == 1) || (method == "card" && paymentMethod == 3))
        if (!taken) return@mapNotNull null
        mapOf(
            "id" to p.int("id"),
            "operation_type" to p.int("operation_type"),
            "document_number" to p.int("document_number"),
            "partner_id" to p.int("partner_id"),
            "partner_name" to partners[p.int("partner_id")]?.str("company").orEmpty(),
            "amount" to p.dbl("qtty"),
            "payment_type_id" to p.int("mode"),
            "payment_type_name" to types[p.int("mode")]?.str("name").orEmpty(),
            "payment_method" to paymentMethod,
            "user_real_time" to urt,
        )
    }
}

/** The recapitulation of the period: documents by kind, invoices, money in and out, stock at sale prices. */
private fun ManagerStub.recapitulation(call: Call): Map<String, Any> {
    val invoices = invoiceNumbers()
    fun docs(kind: String) = documents(KIND_TYPES.getValue(kind), call)
    fun sum(docs: Map<Pair<Int, Int>, List<JsonObject>>) = money(docs.values.sumOf { documentTotal(it) })
    fun invoiced(docs: Map<Pair<Int, Int>, List<JsonObject>>) = docs.filterKeys { it in invoices }
    val sales = docs("sales")
    val deliveries = docs("deliveries")
    val payments = settlementPayments(call)
    val income = money(payments.filter { it["operation_type"] in setOf(2, 16, 26) }.sumOf { it["amount"] as Double })
    val expense = money(payments.filterNot { it["operation_type"] in setOf(2, 16, 26) }.sumOf { it["amount"] as Double })
    val objectId = call.qInt("object_id")?.takeIf { it > 0 }
    val items = rows("items").associateBy { it.int("id") }
    val stock = rows("store").filter { objectId == null || it.int("object_id") == objectId }
        .sumOf { it.dbl("qtty").coerceAtLeast(0.0) * (items[it.int("good_id")]?.dbl("price_out1") ?: 0.0) }
    return mapOf(
        "sales_count" to sales.size,
        "sales_sum" to sum(sales),
        "invoices_issued_count" to invoiced(sales).keys.mapNotNull { invoices[it] }.toSet().size,
        "invoices_issued_sum" to sum(invoiced(sales)),
        "deliveries_count" to deliveries.size,
        "deliveries_sum" to sum(deliveries),
        "invoices_received_count" to invoiced(deliveries).keys.mapNotNull { invoices[it] }.toSet().size,
        "invoices_received_sum" to sum(invoiced(deliveries)),
        "storno_count" to docs("storno").size,
        "storno_sum" to sum(docs("storno")),
        "credit_notes_count" to docs("credit").size,
        "credit_notes_sum" to sum(docs("credit")),
        "income_sum" to income,
        "expense_sum" to expense,
        "cash_on_hand" to money(income - expense),
        "stock_value" to money(stock),
    )
}
