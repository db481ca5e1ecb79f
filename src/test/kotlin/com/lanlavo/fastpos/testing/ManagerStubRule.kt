package com.lanlavo.fastpos.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.fastpos.data.local.OfflineOrderRepository
import com.lanlavo.fastpos.data.local.PendingOperationsStore
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.local.offline.OfflineRoomDatabase
import com.lanlavo.fastpos.data.network.RetrofitClient
import org.junit.rules.ExternalResource
import stubs.manager.ManagerStub

/**
 * Starts the Manager stand-in on loopback for one test, points `app_settings` manager_ip /
 * manager_port (and RetrofitClient) at it, and starts every test with a new offline database.
 */
class ManagerStubRule : ExternalResource() {

    /**
     * Assigned in before; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var stub: ManagerStub

    /**
     * A getter, so every read asks ApplicationProvider for the current test's application.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        resetOfflineDatabase()
        stub = ManagerStub().start()
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", stub.host)
            .putString("manager_port", stub.port.toString())
            .commit()
        RetrofitClient.init(context)
    }

    override fun after() {
        stub.close()
        resetOfflineDatabase()
    }
}

/** Closes the Room database and forgets the singletons built on it, so the next use opens a new one. */
fun resetOfflineDatabase() {
    // Reflection on the private static INSTANCE field; isAccessible lets get and set work on it.
    val db = OfflineRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (db.get(null) as OfflineRoomDatabase?)?.close()
    // The target is null because the field is static. The next call to the database's getter
    // builds a new one.
    db.set(null, null)
    // The repository holds the database it was built on, so it is cleared too, or it would keep
    // the closed one.
    OfflineRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    // The send-later queue keeps the application it was built with (its preferences): each test builds its own.
    OfflineOrderRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    // The queue store is cleared for the same reason, so PendingOperationsStore.get builds a new
    // one over the current context.
    PendingOperationsStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
