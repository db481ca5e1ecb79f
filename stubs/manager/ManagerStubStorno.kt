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
}

private val SALE_TYPES = setOf(2, 16)
