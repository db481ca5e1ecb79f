// Part of the Manager stand-in (see ManagerStub.kt): the device bootstrap, the master data reads,
// posting and reading operations, document counters, open debts, the offline sync pack (and the
// reads its legacy download makes), and the sync and application logs.
//
// Tables (seed.json, in the DTOs' wire form): config, registration and currency (one row each),
// locations, location_groups, users, user_groups, user_cards, items, item_groups, partners,
// partner_groups, payment_types, store, price_rules, operations (one row per line, OperationDTO
// keys), payments (money received or paid against a document, PaymentDTO keys: qtty = amount);
// invoices / credit_notes (invoice_number / credit_note_number) feed the invoice counter.
package stubs.manager

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant
import kotlin.math.abs
import kotlin.math.round

internal fun ManagerStub.installData() {
    route("GET", "api/bootstrap/{deviceId}") { call ->
        ok(
            mapOf(
                "valid" to true,
                "device_id" to call.param("deviceId"),
                "message" to "OK",
                "config" to config(),
                "registration" to store.table("registration").firstOrNull(),
                "mobile_app" to mapOf("required_version_code" to 0, "required_version_name" to "", "update_required" to false),
                "data_generation" to DATA_GENERATION,
            ),
        )
    }

    // Master data read whole: the app filters what it shows.
    for ((path, table) in listOf(
        "api/proxy/items/groups" to "item_groups",
        "api/proxy/partners/groups" to "partner_groups",
        "api/proxy/locations" to "locations",
        "api/proxy/locations/groups" to "location_groups",
        "api/proxy/users" to "users",
        "api/proxy/users/groups" to "user_groups",
    )) {
        route("GET", path) { call -> ok(rows(table).take(call.qInt("page_size") ?: Int.MAX_VALUE)) }
    }
    route("GET", "api/proxy/items") { call ->
        val name = call.q("name")?.lowercase()
        val barcode = call.q("barcode")
        ok(
            rows("items").filter { item ->
                (name == null || item.str("name").orEmpty().lowercase().contains(name)) &&
                    (barcode == null || listOf("barcode1", "barcode2", "barcode3").any { item.str(it) == barcode })
            }.take(call.qInt("page_size") ?: Int.MAX_VALUE),
        )
    }
    route("GET", "api/proxy/partners") { call ->
        val name = call.q("name")?.lowercase()
        ok(
            rows("partners").filter { name == null || it.str("company").orEmpty().lowercase().contains(name) }
                .take(call.qInt("page_size") ?: Int.MAX_VALUE),
        )
    }
    route("GET", "api/proxy/store") { call ->
        val objectId = call.qInt("object_id")
        ok(rows("store").filter { objectId == null || it.int("object_id") == objectId }.take(call.qInt("page_size") ?: Int.MAX_VALUE))
    }
    route("GET", "api/proxy/currency/base") { ok(store.table("currency").first()) }
    route("GET", "api/price-rules/active") {
        ok(mapOf("rules" to rows("price_rules"), "fetched_at" to Instant.now().toString(), "error" to null))
    }

    route("POST", "api/proxy/operation") { call -> postOperation(call.array()) }
    route("GET", "api/proxy/operations") { call ->
        val page = (call.qInt("page") ?: 1).coerceAtLeast(1)
        val pageSize = call.qInt("page_size") ?: 500
        ok(operations(call).drop((page - 1) * pageSize).take(pageSize))
    }

    route("GET", "api/proxy/offline/acct-counters") { call ->
        val objectId = call.qInt("object_id") ?: 0
        ok(
            mapOf(
                "ok" to true,
                "object_id" to objectId,
                "number_by_object" to numberByObject(),
                "acct_counters" to acctCounters(objectId),
            ),
        )
    }
    route("GET", "api/proxy/offline/open-debts") { call -> ok(openDebts(call.qInt("object_id") ?: 0)) }
    route("GET", "api/proxy/offline/sync-pack") { call ->
        val objectId = call.qInt("object_id") ?: 0
        // Unless the app logs the sync itself (skip_server_log=1), the download is logged here.
        if (call.qInt("skip_server_log") != 1) {
            store.locked { table("sync_logs") += JsonObject().apply { addProperty("mode", "download"); addProperty("object_id", objectId) } }
        }
        val cfg = config()
        ok(
            mapOf(
                "ok" to true,
                "error" to null,
                "synced_at" to Instant.now().toString(),
                "object_id" to objectId,
                "data_generation" to DATA_GENERATION,
                "work_mode" to cfg.int("workMode"),
                "number_by_object" to numberByObject(),
                "acct_counters" to acctCounters(objectId),
                "items" to rows("items"),
                "item_groups" to rows("item_groups"),
                "partners" to rows("partners"),
                "partner_groups" to rows("partner_groups"),
                "locations" to rows("locations"),
                "location_groups" to rows("location_groups"),
                "users" to rows("users"),
                "user_groups" to rows("user_groups"),
                "store" to rows("store").filter { it.int("object_id") == objectId },
                "price_rules" to rows("price_rules"),
                "delivery_requests" to rows("operations").filter { it.int("operation_type") == 12 && it.int("object_id") == objectId },
                "customer_orders" to rows("operations").filter { it.int("operation_type") == 19 && it.int("object_id") == objectId },
                "reference_days" to 7,
                "base_currency" to store.table("currency").first().str("currency"),
                "open_debts" to openDebts(objectId),
            ),
        )
    }
    route("POST", "api/proxy/offline/sync-log") { call ->
        store.locked { table("sync_logs") += call.obj() }
        ok(mapOf("ok" to true))
    }
    route("POST", "api/proxy/application-log") { call ->
        store.locked { table("application_logs") += call.obj() }
        ok(mapOf("ok" to true))
    }
}

private const val DATA_GENERATION = 1L

/** The OperType codes whose counters the app needs for offline numbering (101: invoices). */
private val OFFLINE_COUNTER_TYPES = listOf(1, 2, 16, 27, 34, 42, 101)

/** A copy of the table's rows, so a reply never sees a later change. */
internal fun ManagerStub.rows(table: String): List<JsonObject> = store.locked { table(table).map { it.deepCopy() } }

internal fun ManagerStub.config(): JsonObject = store.table("config").first()

internal fun ManagerStub.numberByObject(): Boolean = config().bool("numberDocumentsByObject")

/** Operation lines filtered by the query parameters the app sends, in document order. */
internal fun ManagerStub.operations(call: Call): List<JsonObject> {
    val type = call.qInt("operation_type")
    val documentNumber = call.qInt("document_number")
    val partnerId = call.qInt("partner_id")
    val objectId = call.qInt("object_id")
    val userId = call.qInt("user_id")
    val company = call.q("partner_company")?.lowercase()
    val dateFrom = call.q("date_from")
    val dateTo = call.q("date_to")
    val urtFrom = call.q("user_real_time_from")
    val urtTo = call.q("user_real_time_to")
    return rows("operations").filter { op ->
        val date = op.str("date").orEmpty().take(10)
        val urt = op.str("user_real_time").orEmpty()
        (type == null || op.int("operation_type") == type) &&
            (documentNumber == null || op.int("document_number") == documentNumber) &&
            (partnerId == null || op.int("partner_id") == partnerId) &&
            (objectId == null || op.int("object_id") == objectId) &&
            (userId == null || op.int("user_id") == userId) &&
            (company == null || op.str("partner_name").orEmpty().lowercase().contains(company)) &&
            (dateFrom == null || date >= dateFrom.take(10)) && (dateTo == null || date <= dateTo.take(10)) &&
            (urtFrom == null || urt >= urtFrom) && (urtTo == null || urt <= urtTo)
    }.sortedWith(compareBy({ it.int("document_number") }, { it.int("id") }))
}

/** Highest number of [type] in the numbering scope of [objectId] (all objects unless numbered by object). */
internal fun ManagerStub.maxAcct(type: Int, objectId: Int): Int {
    if (type == 101) {
        return (rows("invoices").map { it.str("invoice_number") } + rows("credit_notes").map { it.str("credit_note_number") })
            .mapNotNull { it?.filter(Char::isDigit)?.toIntOrNull() }.maxOrNull() ?: 0
    }
    val byObject = numberByObject()
    return rows("operations")
        .filter { it.int("operation_type") == type && (!byObject || it.int("object_id") == objectId) }
        .maxOfOrNull { it.int("document_number") } ?: 0
}

internal fun ManagerStub.acctCounters(objectId: Int): List<Map<String, Int>> =
    OFFLINE_COUNTER_TYPES.map { type ->
        val max = maxAcct(type, objectId)
        mapOf("operation_type" to type, "object_id" to objectId, "max_acct" to max, "next_acct" to max + 1)
    }

/** Total of one document's lines: sales at the sale price, purchases at the purchase price. */
internal fun documentTotal(lines: List<JsonObject>): Double {
    val sum = lines.sumOf { line ->
        val price = if (line.int("operation_type") in setOf(1, 42)) line.dbl("price_in") else line.dbl("price_out")
        line.dbl("qtty") * price * (1.0 - line.dbl("discount") / 100.0)
    }
    return round(sum * 100.0) / 100.0
}

/** Sales, purchases, debit and credit notes and stornos of the object that are not fully paid (rows of LocalOpenDebt). */
internal fun ManagerStub.openDebts(objectId: Int): List<Map<String, Any?>> {
    val paid = rows("payments").groupBy { it.int("operation_type") to it.int("document_number") }
        .mapValues { (_, ps) -> ps.sumOf { it.dbl("qtty") } }
    return rows("operations")
        .filter { it.int("operation_type") in setOf(1, 2, 16, 26, 27, 34, 42) && (objectId <= 0 || it.int("object_id") == objectId) }
        .groupBy { it.int("operation_type") to it.int("document_number") }
        .mapNotNull { (key, lines) ->
            val open = round((documentTotal(lines) - (paid[key] ?: 0.0)) * 100.0) / 100.0
            if (open <= 0.01) return@mapNotNull null
            mapOf(
                "partner_id" to lines.first().int("partner_id"),
                "operation_type" to key.first,
                "document_number" to key.second,
                "open_amount" to open,
                "date" to lines.first().str("date"),
            )
        }
}

/** The stock sign of an operation type, as the app applies it to its local stock. */
internal fun stockSign(type: Int): Int = when (type) {
    1, 42, 34, 27 -> 1
    2, 16, 3, 11 -> -1
    else -> 0
}

/**
 * Stores one document (a JSON array of CreateOperationDTO) as operation lines under its number:
 * the requested one when it is free, else the next in its scope. Moves the stock, and refuses as
 * the Manager does: a taken number, an unknown good, or a sale beyond the stock.
 */
internal fun ManagerStub.postOperation(body: JsonArray): Reply = store.locked {
    val lines = body.map { it.asJsonObject }
    if (lines.isEmpty()) return@locked error(400, "Празен payload.")
    val first = lines.first()
    val type = first.int("operation_type")
    val objectId = first.int("object_id")
    val requested = lines.firstNotNullOfOrNull { l -> l.int("requested_acct").takeIf { it > 0 } }
    val byObject = numberByObject()
    val taken = table("operations").any {
        it.int("operation_type") == type && it.int("document_number") == requested && (!byObject || it.int("object_id") == objectId)
    }
    if (requested != null && taken) {
        return@locked error(409, "Документ с requested_acct=$requested вече съществува (OperType=$type, обект $objectId).")
    }
    val items = table("items").associateBy { it.int("id") }
    lines.firstOrNull { it.int("good_id") !in items }?.let {
        return@locked error(400, "Стока с ID ${it.int("good_id")} не съществува в базата Microinvest.")
    }
    val sign = stockSign(type)
    if (sign < 0 && !config().bool("allowNegativeStore")) {
        for ((goodId, qtty) in lines.groupBy { it.int("good_id") }.mapValues { (_, ls) -> ls.sumOf { abs(it.dbl("qtty")) } }) {
            val available = table("store").filter { it.int("object_id") == objectId && it.int("good_id") == goodId }.sumOf { it.dbl("qtty") }
            if (available + 1e-9 < qtty) {
                return@locked error(400, "Недостатъчна наличност: „${items.getValue(goodId).str("name")}“ (ID $goodId) — налични $available, заявени $qtty.")
            }
        }
    }
    val number = requested ?: (maxAcct(type, objectId) + 1)
    val partner = table("partners").firstOrNull { it.int("id") == first.int("partner_id") }
    val location = table("locations").firstOrNull { it.int("id") == objectId }
    val user = table("users").firstOrNull { it.int("id") == first.int("user_id") }
    for (line in lines) {
        val item = items.getValue(line.int("good_id"))
        table("operations") += JsonObject().apply {
            addProperty("id", next("operation_line", table("operations").maxOfOrNull { it.int("id") } ?: 0))
            addProperty("operation_type", type)
            addProperty("document_number", number)
            addProperty("date", line.str("date")?.take(10))
            addProperty("partner_id", line.int("partner_id"))
            addProperty("partner_name", partner?.str("company"))
            addProperty("object_id", objectId)
            addProperty("object_name", location?.str("name"))
            addProperty("user_id", line.int("user_id"))
            addProperty("user_name", user?.str("name"))
            addProperty("good_id", item.int("id"))
            addProperty("item_name", item.str("name"))
            addProperty("item_code", item.str("code"))
            addProperty("measure1", item.str("measure1"))
            addProperty("qtty", line.dbl("qtty"))
            addProperty("price_in", line.dbl("price_in"))
            addProperty("price_out", line.dbl("price_out"))
            addProperty("lot", line.str("lot") ?: "NA")
            line.get("lot_id")?.takeIf { !it.isJsonNull }?.let { add("lot_id", it) }
            addProperty("end_date", line.str("lot_end_date"))
            addProperty("discount", line.dbl("discount"))
            addProperty("note", line.str("note"))
            addProperty("src_doc_id", line.int("src_doc_id"))
            addProperty("user_real_time", line.str("user_real_time") ?: line.str("date")?.replace('T', ' ')?.take(19))
            addProperty("vat_rate", item.dbl("vat_rate"))
            addProperty("vat_group", item.str("vat_group"))
        }
        if (sign != 0) moveStock(objectId, line, sign)
    }
    ok(mapOf("ok" to true, "acct" to number, "document_number" to number))
}

/** Adds or takes the line's quantity on its lot (a new lot row for incoming goods). */
private fun ManagerStore.moveStock(objectId: Int, line: JsonObject, sign: Int) {
    val goodId = line.int("good_id")
    val lot = line.str("lot")?.ifBlank { null } ?: "NA"
    val rows = table("store").filter { it.int("object_id") == objectId && it.int("good_id") == goodId }
    val row = rows.firstOrNull { it.str("lot") == lot } ?: rows.firstOrNull().takeIf { sign < 0 }
        ?: JsonObject().apply {
            addProperty("object_id", objectId)
            addProperty("good_id", goodId)
            addProperty("qtty", 0.0)
            addProperty("price", line.dbl("price_in"))
            addProperty("lot", lot)
            addProperty("end_date", line.str("lot_end_date"))
            table("store") += this
        }
    row.addProperty("qtty", row.dbl("qtty") + sign * abs(line.dbl("qtty")))
}

private fun JsonObject.value(key: String): JsonElement? = get(key)?.takeIf { !it.isJsonNull }

internal fun JsonObject.int(key: String): Int = value(key)?.asInt ?: 0

internal fun JsonObject.dbl(key: String): Double = value(key)?.asDouble ?: 0.0

internal fun JsonObject.str(key: String): String? = value(key)?.asString

internal fun JsonObject.bool(key: String): Boolean = value(key)?.asBoolean ?: false
