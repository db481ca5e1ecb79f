// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for users of an object and the device's user switch.
package stubs.manager

// Tables (seed.json): users, user_cards (user_id, card_number = the password or card, object_ids
// = the objects the user may work in), config (the device's configuration, one row).
internal fun ManagerStub.installLogin() {
    route("GET", "api/proxy/users/for-object") { call ->
        val objectId = call.qInt("object_id") ?: return@route error(400, "Липсва object_id.")
        ok(
            store.locked { usersForObject(objectId) }.map {
                mapOf("id" to it.int("id"), "code" to it.str("code"), "name" to it.str("name"), "user_level" to it.int("user_level"))
            },
        )
    }

    // The device's user becomes the new one when the card or password is theirs and they may work
    // in the device's object; the reply carries the device's configuration for that user.
    route("POST", "api/proxy/devices/switch-user") { call ->
        val body = call.obj()
        val userId = body.int("new_user_id")
        val card = body.str("card_number").orEmpty().trim()
        store.locked {
            val cfg = table("config").first()
            val user = usersForObject(cfg.int("objectId")).firstOrNull { it.int("id") == userId }
            val cardOk = table("user_cards").any { it.int("user_id") == userId && it.str("card_number") == card }
            when {
                user == null -> ok(mapOf("valid" to false, "message" to "Потребителят няма право да работи в обекта."))
                !cardOk -> ok(mapOf("valid" to false, "message" to "Грешна парола или номер на карта."))
                else -> {
                    cfg.addProperty("userId", userId)
                    cfg.addProperty("userName", user.str("name"))
                    ok(mapOf("valid" to true, "device_id" to body.str("device_id"), "config" to cfg.deepCopy(), "message" to "OK"))
                }
            }
        }
    }
}

/** The users not deleted that hold a card for [objectId]. */
private fun ManagerStore.usersForObject(objectId: Int) = table("users").filter { user ->
    !user.bool("deleted") && table("user_cards").any { card ->
        card.int("user_id") == user.int("id") && card.getAsJsonArray("object_ids")?.any { it.asInt == objectId } == true
    }
}
