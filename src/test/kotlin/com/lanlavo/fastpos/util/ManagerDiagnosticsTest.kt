/*
 * Exercises SettingsDiagnostics against the Manager stub. It covers a ping to the stub's host and
 * port, the catalog advice that appends the database name, and the reachability check that reads
 * the configured Manager from the settings. With the stub stopped, the ping text must count as a
 * connectivity failure and reachability must fail, while a licence error text must not count as
 * one.
 */
package com.lanlavo.fastpos.util

import com.google.gson.JsonObject
import com.lanlavo.fastpos.testing.ManagerStubRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screen's API test against the Manager stand-in, and the connectivity classifiers. */
@RunWith(RobolectricTestRunner::class)
class ManagerDiagnosticsTest {

    @get:Rule
    val manager = ManagerStubRule()

    /**
     * These are getters, so host and port are read from the rule's stub at call time, after the
     * rule has started it.
     */
    private val ip get() = manager.stub.host
    private val port get() = manager.stub.port.toString()

    @Test
    fun pingAnswersOkAndTheAdviceBringsTheDatabaseName() = runBlocking {
        // The one database row supplies the name that the advice returns and appends.
        manager.stub.store.locked { table("database").add(JsonObject().apply { addProperty("name", "Склад Център") }) }

        val base = SettingsDiagnostics.pingManagerApi(ip, port, manager.context)
        // Returns the ping text extended with a database line, paired with the bare database name.
        val (message, dbName) = SettingsDiagnostics.appendCatalogDeviceAdvice(manager.context, base, ip, port)

        assertTrue(base, base.contains("Връзката е ОК"))
        // This check takes only the context, so it relies on the stub's address already being in
        // the settings the rule prepares.
        assertTrue(SettingsDiagnostics.isConfiguredManagerReachable(manager.context))
        assertEquals("Склад Център", dbName)
        assertTrue(message, message.startsWith(base) && message.contains("База данни: Склад Център"))
    }

    @Test
    fun aStoppedManagerReadsAsAConnectivityFailure() = runBlocking {
        // Stopping the stub leaves the same host and port with nothing answering.
        manager.stub.close()

        val result = SettingsDiagnostics.pingManagerApi(ip, port, manager.context)

        assertFalse(result.contains("Връзката е ОК") || result.contains("Сървърът отговаря"))
        assertTrue(result, SettingsDiagnostics.isLikelyManagerConnectivityMessage(result))
        assertFalse(SettingsDiagnostics.isConfiguredManagerReachable(manager.context))
        // A licence error is not a connectivity message, so the classifier goes by the text and
        // not by failure in general.
        assertFalse(SettingsDiagnostics.isLikelyManagerConnectivityMessage("Невалиден лиценз"))
    }
}
