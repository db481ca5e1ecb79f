// Part of the Manager stand-in (see ManagerStub.kt): the in-memory store, one table of JSON rows
// per kind, in the Manager's wire form (the DTOs' @SerializedName keys), seeded from seed.json.
package stubs.manager

import com.google.gson.JsonObject

class ManagerStore(seed: JsonObject) {

    private val tables = mutableMapOf<String, MutableList<JsonObject>>()
    private val counters = mutableMapOf<String, Int>()

    init {
        for ((name, value) in seed.entrySet()) {
            if (value.isJsonArray) tables[name] = value.asJsonArray.map { it.asJsonObject }.toMutableList()
        }
    }

    /** The rows of [name]; an unknown table is empty. Callers hold the store's lock while they change it. */
    @Synchronized
    fun table(name: String): MutableList<JsonObject> = tables.getOrPut(name) { mutableListOf() }

    /** The next number of [counter], starting after [start]. */
    @Synchronized
    fun next(counter: String, start: Int = 0): Int {
        val n = (counters[counter] ?: start) + 1
        counters[counter] = n
        return n
    }

    @Synchronized
    fun <T> locked(block: ManagerStore.() -> T): T = block()
}
