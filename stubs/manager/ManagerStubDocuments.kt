// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for transfers, revisions and
// transfer-request suggestions. Delivery requests (OperType 12) and customer orders (19) are
// operation lines read through GET api/proxy/operations.
package stubs.manager

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import kotlin.math.ceil

internal fun ManagerStub.installDocuments() {
    // A transfer is stored as one OperType 8 document of the source object; its goods leave the
    // source and arrive at the destination.
    route("POST", "api/proxy/operation-transfer") { call ->
        val req = call.obj()
        val source = req.int("source_object_id")
        val dest = req.int("dest_object_id")
        if (source <= 0 || dest <= 0 || source == dest) return@route error(400, "Невалиден изходен или целеви обект.")
        val lines = JsonArray()
        req.getAsJsonArray("lines").forEach { l ->
            lines.add(l.asJsonObject.deepCopy().apply { addProperty("operation_type", 8); addProperty("object_id", source) })
        }
        store.locked {
            val reply = postOperation(lines)
            if (reply.status == 200) {
                val number = JsonParser.parseString(reply.body).asJsonObject.int("document_number")
                table("operations").filter { it.int("operation_type") == 8 && it.int("document_number") == number }
                    .forEach { it.addProperty("dest_object_id", dest) }
                lines.forEach { l ->
                    moveStock(source, l.asJsonObject, -1)
                    moveStock(dest, l.asJsonObject, 1)
                }
            }
            reply
        }
    }

    // A revision (OperType 4): each line keeps the counted and the system quantity, and the
    // object's stock of the good and lot becomes the counted quantity.
    route("POST", "api/proxy/operation-revision") { call ->
        val req = call.obj()
        val objectId = req.int("object_id")
        val lines = req.getAsJsonArray("lines").map { it.asJsonObject }
        if (objectId <= 0 || lines.isEmpty()) return@route error(400, "Празна ревизия.")
        store.locked {
            val items = table("items").associateBy { it.int("id") }
            lines.firstOrNull { it.int("good_id") !in items }?.let {
                return@locked error(400, "Стока с ID ${it.int("good_id")} не съществува в базата Microinvest.")
            }
            val number = maxAcct(4, objectId) + 1
            for (line in lines) {
                val counted = line.dbl("counted_qty")
                table("operations") += JsonObject().apply {
                    addProperty("id", next("operation_line", table("operations").maxOfOrNull { it.int("id") } ?: 0))
                    addProperty("operation_type", 4)
                    addProperty("document_number", number)
                    addProperty("date", req.str("date")?.take(10) ?: LocalDate.now().toString())
                    addProperty("object_id", objectId)
                    addProperty("user_id", req.int("user_id"))
                    addProperty("good_id", line.int("good_id"))
                    addProperty("item_name", items.getValue(line.int("good_id")).str("name"))
                    addProperty("qtty", counted)
                    addProperty("system_qty", line.dbl("system_qty"))
                    addProperty("price_in", line.dbl("price_in"))
                    addProperty("price_out", line.dbl("price_out"))
                    addProperty("lot", line.str("lot") ?: "NA")
                    addProperty("end_date", line.str("lot_end_date"))
                    addProperty("note", req.str("note"))
                }
                val lot = line.str("lot")?.ifBlank { null } ?: "NA"
                val stock = table("store").filter { it.int("object_id") == objectId && it.int("good_id") == line.int("good_id") }
                val have = stock.filter { it.str("lot") == lot }.sumOf { it.dbl("qtty") }
                moveStock(objectId, JsonObject().apply {
                    addProperty("good_id", line.int("good_id"))
                    addProperty("lot", lot)
                    addProperty("qtty", counted - have)
                    addProperty("price_in", line.dbl("price_in"))
                    addProperty("lot_end_date", line.str("lot_end_date"))
                }, if (counted >= have) 1 else -1)
            }
            ok(mapOf("ok" to true, "acct" to number, "document_number" to number))
        }
    }

    // What the work object needs from the source for the cover days: its average daily sales of
    // the analysed days times the cover days, less its stock, at most what the source holds.
    route("GET", "api/proxy/transfer-request/suggest") { call ->
        val work = call.qInt("work_object_id") ?: 0
        val source = call.qInt("source_object_id") ?: 0
        val cover = call.qInt("cover_days") ?: 7
        val analysis = (call.qInt("analysis_days") ?: 30).coerceAtLeast(1)
        val from = LocalDate.now().minusDays(analysis.toLong()).toString()
        val stock = rows("store").groupBy { it.int("object_id") to it.int("good_id") }.mapValues { (_, r) -> r.sumOf { it.dbl("qtty") } }
        val sold = rows("operations")
            .filter { it.int("operation_type") in setOf(2, 16) && it.int("object_id") == work && it.str("date").orEmpty() >= from }
            .groupBy { it.int("good_id") }.mapValues { (_, r) -> r.sumOf { it.dbl("qtty") } }
        val lines = sold.mapNotNull { (goodId, qty) ->
            val need = ceil(qty / analysis * cover - (stock[work to goodId] ?: 0.0))
            val suggested = minOf(need, stock[source to goodId] ?: 0.0)
            if (suggested <= 0.0) null else mapOf("good_id" to goodId, "suggested_qty" to suggested)
        }.sortedBy { it["good_id"] as Int }
        ok(mapOf("lines" to lines))
    }
}
