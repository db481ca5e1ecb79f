/*
 * Checks that DiagnosticExport.buildAndShare writes one zip under the cache's diagnostics/export
 * folder and shares it through a chooser intent carrying a FileProvider URI. The test seeds the
 * legacy settings and runs the export on a background thread while the test thread idles the main
 * looper. It then reads the zip back and checks the diagnostic text and the settings JSON. The
 * settings export must keep the database name but leave out the device token.
 */
package com.lanlavo.fastpos.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The diagnostics export: a zip with the log tail and the settings, shared through the FileProvider. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticExportTest {

    @Test
    fun exportWritesZipWithLogAndSettingsAndSharesIt() {
        // setup brings the activity to the resumed state, so the share can start the chooser from
        // it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppUserPreferences.legacyAppSettings(activity).edit()
            .putString("manager_ip", "127.0.0.1")
            .putString("manager_db_name", "Склад Център")
            .putString("device_token", "secret-token")
            .commit()

        // The share runs on the main thread, which the test thread drives here.
        val result = AtomicReference<Result<Unit>>()
        // buildAndShare suspends, so runBlocking on a plain thread waits for it, and its Result
        // comes back through the AtomicReference.
        thread { result.set(runBlocking { DiagnosticExport.buildAndShare(activity) }) }
        // Idles the main looper until the Result arrives, so the share step posted there can run.
        // There is no timeout, so a hang in the export blocks the test.
        while (result.get() == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // getOrThrow rethrows any export failure as the test's own error.
        result.get().getOrThrow()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The class-less getParcelableExtra overload is deprecated on newer API levels, hence the
        // suppression.
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.lanlavo.fastpos.fileprovider", uri.authority)
        // The export folder must hold exactly one file, and the shared URI's last segment must be
        // that file's name.
        val zipFile = File(activity.cacheDir, "diagnostics/export").listFiles()!!.single()
        assertEquals(zipFile.name, uri.lastPathSegment)

        val entries = mutableMapOf<String, String>()
        ZipInputStream(zipFile.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes().toString(Charsets.UTF_8) }
        }
        val diagnostic = entries.getValue("diagnostic.txt")
        assertTrue(diagnostic.contains("Manager: http://127.0.0.1:18701"))
        assertTrue(diagnostic.contains("Database: Склад Център"))
        assertTrue(diagnostic.contains("=== Log (last 5000 lines) ==="))
        val settings = entries.getValue("settings_export.json")
        assertTrue(settings.contains("Склад Център"))
        // The device token stored above must not appear anywhere in the exported settings.
        assertFalse(settings.contains("secret-token"))
    }
}
