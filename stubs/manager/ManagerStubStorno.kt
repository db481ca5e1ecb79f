// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for storno and credit notes:
// the transformation that ties a storno to its source sale, the sales that have a fiscal receipt
// and the source receipt of one (from the ECR receipts that the settlements record, table
// "ecr_receipts"), and the credit note issued for a storno of an invoiced sale (table
// "credit_notes", numbered with the invoices).
package stubs.manager

import com.google.gson.JsonObject

internal fun ManagerStub.installStorno() {
    route("POST", "api/proxy/transformations") { call ->
        val req = call.obj()
        if (req.int("to_document_number") <= 0) return@route error(400, "Липсва номер на документа.")
        store.locked { table("transformations") += req }
        ok(mapOf("ok" to true))
    }

    route("GET", "api/proxy/fiscal/sale-accts-with-fiscal-bon") { call ->
        val asked = call.query["acct"].orEmpty().mapNotNull { it.toIntOrNull() }.toSet()
        val withBon = rows("ecr_receipts").filter { it.int("operation_type") in SALE_TYPES }.map { it.int("document_number") }
        ok(mapOf("acct_numbers" to withBon.filter { it in asked }.distinct()))
    }
    route("GET", "api/proxy/fiscal/source-receipt") { call ->
        val number = call.qInt("document_number") ?: 0
        val type = call.qInt("operation_type") ?: 0
        val receipt = rows("ecr_receipts").lastOrNull {
            it.int("document_number") == number && (type == 0 || it.int("operation_type") == type)
        } ?: return@route error(404, "Няма фискален бон за продажба № $number.")
        ok(
            mapOf(
                "operation_type" to receipt.int("operation_type"),
                "document_number" to number,
                "unp" to receipt.str("unp_description"),
                "receipt_id" to receipt.get("receipt_id")?.asLong,
                "receipt_date" to receipt.str("receipt_date"),
                "ecr_id" to receipt.str("ecr_id"),
                "total" to receipt.dbl("total"),
                "sale_user_code" to receipt.int("user_id").toString(),
            ),
        )
    }

    route("POST", "api/proxy/credit-notes/create") { call ->
        val req = call.obj()
        val ref = req.getAsJsonObject("credit_note") ?: return@route error(400, "Липсва документът на кредитното известие.")
        val related = req.str("related_invoice_number")?.trim().orEmpty()
        if (related.isEmpty()) return@route error(400, "Липсва номерът на фактурата.")
        val invoice = rows("invoices").firstOrNull { it.str("invoice_number") == related }
            ?: return@route error(404, "Няма фактура № $related.")
        store.locked {
            // Credit notes are numbered in the invoices' series (OperType 101).
            val number = (maxAcct(101, req.int("object_id")) + 1).toString().padStart(10, '0')
            table("credit_notes") += JsonObject().apply {
                addProperty("credit_note_number", number)
                addProperty("operation_type", ref.int("operation_type"))
                addProperty("document_number", ref.int("document_number"))
                addProperty("partner_id", req.int("partner_id"))
                addProperty("object_id", req.int("object_id"))
                addProperty("related_invoice_number", related)
                addProperty("source_sale_document_number", req.int("source_sale_document_number"))
                addProperty("date", req.str("credit_note_date"))
            }
            ok(mapOf("ok" to true, "credit_note_number" to number, "related_invoice_number" to related, "related_invoice_date" to invoice.str("date")))
        }
    }
}

private val SALE_TYPES = setOf(2, 16)
