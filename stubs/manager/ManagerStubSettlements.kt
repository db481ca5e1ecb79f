// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for open debts, payment types and
// settlements, and the fiscal receipt's UNP and ECR record.
//
// Tables: payments (one row per document paid; qtty = amount, mode = payment type, sign = +1 money
// in, -1 money out) - the open debts of ManagerStubData.kt are the documents' totals less these;
// unp_counters (user_id, ecr_id, counter) and ecr_receipts (RecordEcrReceiptRequestDTO rows).
package stubs.manager

import com.google.gson.JsonObject
import java.time.LocalDate
import kotlin.math.round

internal fun ManagerStub.installSettlements() {
    route("GET", "api/proxy/payments/types") { ok(rows("payment_types")) }

    route("GET", "api/proxy/payments/open-partners") { call ->
        val objectId = call.qInt("object_id") ?: 0
        ok(mapOf("object_id" to objectId, "partner_ids" to openDebts(objectId).map { it["partner_id"] }.distinct()))
    }

    route("GET", "api/proxy/payments") { call ->
        val type = call.qInt("operation_type")
        val partnerId = call.qInt("partner_id")
        val dateFrom = call.q("date_from")
        ok(
            rows("payments").filter {
                (type == null || it.int("operation_type") == type) &&
                    (partnerId == null || it.int("partner_id") == partnerId) &&
                    (dateFrom == null || it.str("date").orEmpty() >= dateFrom.take(10))
            }.take(call.qInt("page_size") ?: Int.MAX_VALUE),
        )
    }

    // The amount is spread over the documents in the order sent, each up to what is open on it
    // (and to its own amount when one is given), as the app spreads its offline settlements.
    route("POST", "api/proxy/payments/settle") { call ->
        val req = call.obj()
        val objectId = req.int("object_id")
        store.locked {
            val open = openDebts(0).associateBy { it["operation_type"] as Int to it["document_number"] as Int }
            var remaining = req.dbl("amount")
            val settled = mutableListOf<Map<String, Any>>()
            for (doc in req.getAsJsonArray("documents").map { it.asJsonObject }) {
                val key = doc.int("operation_type") to doc.int("document_number")
                val debt = open[key] ?: return@locked error(400, "Документ № ${key.second} (OperType ${key.first}) няма открито задължение.")
                val cap = minOf(debt["open_amount"] as Double, doc.dbl("amount").takeIf { it > 0.0 } ?: Double.MAX_VALUE)
                val applied = round(minOf(remaining, cap) * 100.0) / 100.0
                if (applied <= 0.0) continue
                table("payments") += JsonObject().apply {
                    addProperty("id", next("payment", table("payments").maxOfOrNull { it.int("id") } ?: 0))
                    addProperty("operation_type", key.first)
                    addProperty("document_number", key.second)
                    addProperty("partner_id", req.int("partner_id"))
                    addProperty("qtty", applied)
                    addProperty("mode", req.int("payment_type"))
                    addProperty("sign", if (key.first in setOf(2, 16, 26)) 1 else -1)
                    addProperty("date", req.str("date") ?: LocalDate.now().toString())
                    addProperty("end_date", null as String?)
                    addProperty("object_id", objectId)
                    addProperty("user_id", req.int("user_id"))
                }
                settled += mapOf("operation_type" to key.first, "document_number" to key.second, "amount" to applied)
                remaining -= applied
            }
            val total = round(settled.sumOf { it["amount"] as Double } * 100.0) / 100.0
            ok(
                mapOf(
                    "ok" to true,
                    "settled" to settled,
                    "requested_amount" to req.dbl("amount"),
                    "settled_amount" to total,
                    "remaining_amount" to round((req.dbl("amount") - total) * 100.0) / 100.0,
                ),
            )
        }
    }

    // One counter per user and fiscal memory: each allocation takes the next number.
    route("POST", "api/proxy/fiscal/allocate-unp") { call ->
        val userId = call.qInt("user_id") ?: 0
        val ecrId = call.q("ecr_id") ?: return@route error(400, "Липсва ecr_id.")
        val user = rows("users").firstOrNull { it.int("id") == userId } ?: return@route error(404, "Няма потребител $userId.")
        val counter = store.locked { unpCounter(userId, ecrId).also { it.addProperty("counter", it.int("counter") + 1) }.int("counter") }
        val userCode = user.str("code").orEmpty().filter(Char::isLetterOrDigit).takeLast(4).padStart(4, '0')
        val unp = "$ecrId-$userCode-${counter.toString().padStart(7, '0')}"
        ok(mapOf("unp" to unp, "unp_counter" to counter, "unp_description" to unp, "ecr_id" to ecrId, "user_code" to userCode))
    }
    route("GET", "api/proxy/fiscal/unp-counter") { call ->
        val userId = call.qInt("user_id") ?: 0
        val ecrId = call.q("ecr_id").orEmpty()
        val max = store.locked { unpCounter(userId, ecrId).int("counter") }
        ok(mapOf("max_counter" to max, "next_counter" to max + 1, "user_code" to "", "ecr_id" to ecrId))
    }

    route("POST", "api/proxy/fiscal/record-ecr-receipt") { call ->
        store.locked { table("ecr_receipts") += call.obj() }
        ok(mapOf("ok" to true))
    }
}

private fun ManagerStore.unpCounter(userId: Int, ecrId: String): JsonObject =
    table("unp_counters").firstOrNull { it.int("user_id") == userId && it.str("ecr_id") == ecrId }
        ?: JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("ecr_id", ecrId)
            addProperty("counter", 0)
            table("unp_counters") += this
        }
