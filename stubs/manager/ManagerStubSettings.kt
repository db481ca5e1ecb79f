// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for what the settings screen calls.
package stubs.manager

internal fun ManagerStub.installSettings() {
    // The connected database's name (table "database", one row {"name": ...}); none set: 404.
    route("GET", "api/mobile-app/database") {
        val row = store.locked { table("database").firstOrNull() }
            ?: return@route error(404, "Няма избрана база данни.")
        ok(mapOf("database_name" to row.get("name")?.asString))
    }
    // The label templates the Manager hands out (table "label_templates", rows in the wire form:
    // file_name, display_name, content).
    route("GET", "api/mobile-app/label-templates") {
        ok(mapOf("templates" to store.locked { table("label_templates").toList() }))
    }
}
