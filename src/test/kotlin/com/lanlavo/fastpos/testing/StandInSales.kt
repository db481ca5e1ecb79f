package com.lanlavo.fastpos.testing

import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.manager.ManagerStub
import stubs.manager.dbl
import stubs.manager.postOperation

/**
 * Posts a sale (or another [operationType]) of object 1 by user 1 to the stand-in, as the app posts
 * one, recorded at [at]: each line is an item id and a quantity at the item's first sale price.
 * Returns the document's number.
 */
fun ManagerStub.postSale(partnerId: Int, at: LocalDateTime, vararg lines: Pair<Int, Double>, operationType: Int = 2): Int {
    // Indexed by id. getValue throws NoSuchElementException for a good id that the items table
    // lacks.
    val items = store.table("items").associateBy { it.get("id").asInt }
    val body = JsonArray()
    // One JSON object per line. Every line of the document shares its type, date, object, partner
    // and user.
    for ((goodId, qtty) in lines) {
        body.add(JsonObject().apply {
            addProperty("operation_type", operationType)
            // date keeps only the calendar day of at; user_real_time keeps the full time down to
            // whole seconds.
            addProperty("date", at.toLocalDate().toString())
            addProperty("user_real_time", at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
            addProperty("object_id", 1)
            addProperty("partner_id", partnerId)
            addProperty("user_id", 1)
            addProperty("good_id", goodId)
            addProperty("qtty", qtty)
            addProperty("price_in", items.getValue(goodId).dbl("price_in"))
            addProperty("price_out", items.getValue(goodId).dbl("price_out1"))
        })
    }
    val reply = postOperation(body)
    // A non-200 reply fails with an IllegalStateException whose message is the reply body.
    check(reply.status == 200) { reply.body }
    return JsonParser.parseString(reply.body).asJsonObject.get("document_number").asInt
}

/**
 * Runs [block] off the main thread while this (Robolectric's main) thread runs the main looper, so
 * the callbacks that [block] posts to Dispatchers.Main get through; returns its result.
 */
fun <T> onWorker(block: suspend () -> T): T {
    // The block runs on the IO dispatcher, so its work is not bound to this thread.
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    // Idle then sleep 5 ms on each pass, so main-thread callbacks the block waits on can run while
    // it is still working.
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // One more idle runs callbacks posted just before completion.
    shadowOf(Looper.getMainLooper()).idle()
    // The deferred is already complete, so runBlocking returns at once with the value or rethrows
    // the block's exception.
    return runBlocking { result.await() }
}
