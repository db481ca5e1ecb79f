// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for sale and POS documents
// beyond the shared master data: the price-rule preview, clients (create, company-register
// lookup, right to create), a client's favourite items and item images.
//
// Tables (seed.json): price_rules (formula "IF QTTY >= n THEN DISCOUNT d"), partner_item_markers
// (partner_id, good_id, marker_type: 71 favourite, 72 last ordered, qtty), company_register (the
// lookup's answers), item_images (code, file: a PNG in base64, served under files/items/).
package stubs.manager

import com.google.gson.JsonObject
import java.util.Base64

internal fun ManagerStub.installSale() {
    route("POST", "api/price-rules/preview-batch") { call ->
        val results = call.obj().getAsJsonArray("requests").map { previewPriceRules(it.asJsonObject) }
        ok(mapOf("results" to results, "stopMessage" to null, "messages" to emptyList<String>()))
    }

    route("GET", "api/proxy/users/can-create-partner") { call ->
        val userId = call.qInt("user_id") ?: 0
        val user = rows("users").firstOrNull { it.int("id") == userId }
        ok(mapOf("user_id" to userId, "can_create_partner" to (user != null && !user.bool("deleted"))))
    }
    route("POST", "api/proxy/partners/create") { call ->
        val req = call.obj()
        val company = req.str("company")?.trim().orEmpty()
        if (company.isEmpty()) return@route error(400, "Липсва име на фирмата.")
        val bulstat = req.str("bulstat")?.trim()?.ifEmpty { null }
        store.locked {
            if (bulstat != null && table("partners").any { it.str("bulstat") == bulstat }) {
                return@locked ok(mapOf("ok" to false, "message" to "Клиент с ЕИК $bulstat вече съществува.", "partner" to null))
            }
            val id = next("partner", table("partners").maxOfOrNull { it.int("id") } ?: 0)
            val partner = JsonObject().apply {
                addProperty("id", id)
                addProperty("code", req.str("code") ?: id.toString())
                addProperty("company", company)
                for (key in listOf("mol", "city", "address", "phone", "tax_no")) addProperty(key, req.str(key))
                addProperty("bulstat", bulstat)
                addProperty("group_id", req.int("group_id").takeIf { it > 0 })
                addProperty("price_group", 1)
                addProperty("discount", 0.0)
                addProperty("payment_days", 0)
                addProperty("deleted", false)
            }
            table("partners") += partner
            ok(mapOf("ok" to true, "message" to "Клиентът е създаден.", "partner" to partner))
        }
    }
    route("POST", "api/proxy/partners/lookup") { call ->
        val q = call.obj().str("q")?.trim()?.lowercase().orEmpty()
        val hit = rows("company_register").firstOrNull { r ->
            q.isNotEmpty() && (r.str("bulstat") == q || r.str("tax_no")?.lowercase() == q || r.str("company").orEmpty().lowercase().contains(q))
        }
        ok(mapOf("ok" to true, "found" to (hit != null), "message" to if (hit == null) "Няма фирма за „$q“." else "", "lookup" to hit))
    }

    route("GET", "api/proxy/partners/item-markers") { call ->
        val partnerId = call.qInt("partner_id") ?: 0
        ok(rows("partner_item_markers").filter { it.int("partner_id") == partnerId })
    }
    route("POST", "api/proxy/partners/favorite-item") { call ->
        val req = call.obj()
        store.locked {
            val markers = table("partner_item_markers")
            if (markers.none { it.int("partner_id") == req.int("partner_id") && it.int("good_id") == req.int("good_id") && it.int("marker_type") == 71 }) {
                markers += JsonObject().apply {
                    addProperty("partner_id", req.int("partner_id"))
                    addProperty("good_id", req.int("good_id"))
                    addProperty("marker_type", 71)
                    addProperty("qtty", 0.0)
                }
            }
        }
        ok(mapOf("ok" to true))
    }
    route("POST", "api/proxy/partners/favorite-item/remove") { call ->
        val req = call.obj()
        store.locked {
            table("partner_item_markers").removeAll {
                it.int("partner_id") == req.int("partner_id") && it.int("good_id") == req.int("good_id") && it.int("marker_type") == 71
            }
        }
        ok(mapOf("ok" to true))
    }

    route("GET", "api/proxy/items/images") { call ->
        val code = call.q("code")
        ok(rows("item_images").filter { it.str("code") == code }.map { "http://$host:$port/files/items/${it.str("code")}.png" })
    }
    route("GET", "files/items/{file}") { call ->
        val code = call.param("file").removeSuffix(".png")
        val image = rows("item_images").firstOrNull { it.str("code") == code }
            ?: return@route error(404, "Няма изображение.")
        Reply(200, "", "image/png", Base64.getDecoder().decode(image.str("file")))
    }
}

private val QTTY_DISCOUNT_RULE = Regex("""IF\s+QTTY\s*>=\s*([0-9.]+)\s+THEN\s+DISCOUNT\s+([0-9.]+)""", RegexOption.IGNORE_CASE)

/** One line through the seed's rules: a line of at least n pieces gets at least d % off. */
private fun ManagerStub.previewPriceRules(line: JsonObject): Map<String, Any?> {
    val price = line.dbl("price")
    val discount = line.dbl("discount")
    var finalDiscount = discount
    val applied = mutableListOf<Map<String, Any>>()
    for (rule in rows("price_rules").sortedBy { it.int("priority") }) {
        val m = QTTY_DISCOUNT_RULE.find(rule.str("formula").orEmpty()) ?: continue
        val minQtty = m.groupValues[1].toDouble()
        val ruleDiscount = m.groupValues[2].toDouble()
        if (line.dbl("qtty") + 1e-9 >= minQtty && ruleDiscount > finalDiscount) {
            finalDiscount = ruleDiscount
            applied += mapOf(
                "id" to rule.int("id"), "name" to rule.str("name").orEmpty(), "priority" to rule.int("priority"),
                "effect" to "DISCOUNT", "value" to ruleDiscount,
            )
        }
    }
    return mapOf(
        "initialPrice" to price,
        "initialDiscount" to discount,
        "finalPrice" to price,
        "finalDiscount" to finalDiscount,
        "finalQtty" to line.dbl("qtty"),
        "appliedRules" to applied,
    )
}
