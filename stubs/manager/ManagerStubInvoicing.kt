// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for invoices for sales and received delivery invoices.
//
// Tables: invoices (invoice_number, invoice_date, partner_id, object_id, user_id, operator_id,
// payment_type, recipient, sales: [{operation_type, document_number}]) - the invoice counter (101)
// of ManagerStubData counts them; delivery_invoices (invoice_number, invoice_date, partner_id,
// object_id, user_id, payment_type, deliveries: [...]): the suppliers' invoices registered for
// deliveries. An invoiced sale leaves its partner's uninvoiced list; a delivery stays in it, marked
// received with the supplier's invoice number.
package stubs.manager

import com.google.gson.JsonObject

/** The OperType codes the Manager invoices as sales, and the delivery's. */
private val SALE_TYPES = setOf(2, 16)
private const val DELIVERY_TYPE = 1

internal fun ManagerStub.installInvoicing() {
    route("GET", "api/proxy/invoices/uninvoiced") { call ->
        val partnerId = call.qInt("partner_id") ?: return@route error(400, "Липсва partner_id.")
        val objectId = call.qInt("object_id") ?: 0
        val deliveries = call.q("kind") == "deliveries"
        val received = if (deliveries) documentKeys("delivery_invoices", "deliveries") else emptyMap()
        val invoiced = documentKeys("invoices", "sales")
        val payments = rows("payments").groupBy { it.int("operation_type") to it.int("document_number") }
        ok(
            rows("operations")
                .filter { op ->
                    val type = op.int("operation_type")
                    (if (deliveries) type == DELIVERY_TYPE else type in SALE_TYPES) &&
                        op.int("partner_id") == partnerId && (objectId <= 0 || op.int("object_id") == objectId)
                }
                .groupBy { it.int("operation_type") to it.int("document_number") }
                .filterKeys { it !in invoiced }
                .map { (key, lines) ->
                    val first = lines.first()
                    mapOf(
                        "operation_type" to key.first,
                        "document_number" to key.second,
                        "doc_date" to first.str("date"),
                        "doc_total" to documentTotal(lines),
                        "user_name" to first.str("user_name"),
                        "object_name" to first.str("object_name"),
                        "user_real_time" to first.str("user_real_time"),
                        "payment_type" to payments[key]?.firstOrNull()?.int("mode"),
                        "invoice_received" to (key in received),
                        "received_invoice_number" to received[key],
                    )
                },
        )
    }

    route("GET", "api/proxy/invoices/next-number") { ok(mapOf("invoice_number" to invoiceNumber(maxAcct(101, 0) + 1))) }

    // The invoice for one or several sales, under the requested number when it is the next one (or
    // beyond it, when the app allows a gap); refused as the Manager does for a sale already invoiced.
    route("POST", "api/proxy/invoices/create") { call ->
        val body = call.obj()
        val sales = body.getAsJsonArray("sales")?.map { it.asJsonObject }.orEmpty()
        if (sales.isEmpty()) return@route error(400, "Няма избрани продажби за фактура.")
        store.locked {
            refusal(sales, documentKeys("invoices", "sales"), "Продажба") { n, inv -> "Продажба № $n вече е фактурирана (фактура № $inv)." }
                ?.let { return@locked it }
            val next = maxAcct(101, 0) + 1
            val requested = body.str("requested_invoice_number")?.trim()?.takeIf { it.isNotEmpty() }
            val number = requested?.filter(Char::isDigit)?.toIntOrNull() ?: next
            if (number != next && !(number > next && body.bool("allow_invoice_number_gap"))) {
                return@locked error(409, "requested_invoice_number=$requested не съвпада със следващия номер ${invoiceNumber(next)}.")
            }
            val invoice = body.deepCopy().apply {
                remove("requested_invoice_number")
                remove("allow_invoice_number_gap")
                addProperty("invoice_number", invoiceNumber(number))
                if (str("invoice_date") == null) addProperty("invoice_date", java.time.LocalDate.now().toString())
            }
            table("invoices") += invoice
            ok(mapOf("ok" to true, "invoice_number" to invoice.str("invoice_number"), "sales" to sales))
        }
    }

    route("POST", "api/proxy/invoices/receive-delivery") { call ->
        val body = call.obj()
        val number = body.str("invoice_number")?.trim().orEmpty()
        if (number.isEmpty()) return@route error(400, "Липсва номер на фактура.")
        val deliveries = body.getAsJsonArray("deliveries")?.map { it.asJsonObject }.orEmpty()
        if (deliveries.isEmpty()) return@route error(400, "Няма избрани доставки.")
        store.locked {
            refusal(deliveries, documentKeys("delivery_invoices", "deliveries"), "Доставка") { n, inv -> "Доставка № $n вече има регистрирана фактура № $inv." }
                ?.let { return@locked it }
            table("delivery_invoices") += body.deepCopy().apply { addProperty("invoice_number", number) }
            ok(mapOf("ok" to true, "invoice_number" to number))
        }
    }
}

/** The Manager's refusal of [refs]: one it does not hold (404), or one [done] holds already (409). */
private fun ManagerStore.refusal(
    refs: List<JsonObject>,
    done: Map<Pair<Int, Int>, String?>,
    label: String,
    already: (Int, String?) -> String,
): Reply? = refs.firstNotNullOfOrNull { ref ->
    val key = ref.int("operation_type") to ref.int("document_number")
    when {
        table("operations").none { it.int("operation_type") == key.first && it.int("document_number") == key.second } ->
            error(404, "$label № ${key.second} не е намерена.")
        key in done -> error(409, already(key.second, done[key]))
        else -> null
    }
}

/** The Manager's invoice numbers: ten digits with leading zeros. */
private fun invoiceNumber(n: Int): String = n.toString().padStart(10, '0')

/** (operation type, document number) of each document listed under [list] in [table], to its invoice number. */
private fun ManagerStub.documentKeys(table: String, list: String): Map<Pair<Int, Int>, String?> =
    rows(table).flatMap { inv ->
        inv.getAsJsonArray(list)?.map { it.asJsonObject }.orEmpty()
            .map { (it.int("operation_type") to it.int("document_number")) to inv.str("invoice_number") }
    }.toMap()
