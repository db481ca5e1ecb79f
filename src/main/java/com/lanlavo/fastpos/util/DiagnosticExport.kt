/*
 * Packages diagnostic data into a ZIP in the app cache and opens a share chooser for it.
 * buildAndShare runs on the IO dispatcher, empties the export folder, and builds three text
 * payloads from one legacy preferences instance. The payloads are a readable report with a log
 * tail, a settings JSON, and an offline-state JSON. It writes them as ZIP entries and only then
 * switches to the main dispatcher to share the file. Preference keys are split so that
 * offline-state keys go only to their own file and keys in SECRET_KEYS are left out entirely.
 */
package com.lanlavo.fastpos.util

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DiagnosticExport {

    /**
     * Pretty printing keeps the exported JSON readable when opened by hand.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    private const val APP_LABEL = "FastPOS"

    /** Prefs that must never appear in an exported archive. */
    private val SECRET_KEYS = setOf("device_token")

    /**
     * Buduje ZIP z aktualnym stanem danych diagnostycznych i uruchamia
     * intent udostępnienia.
     */
    suspend fun buildAndShare(activity: Activity): Result<Unit> = withContext(Dispatchers.IO) {
        // Any exception thrown inside, including from FileProvider or startActivity in the share
        // step, becomes a failed Result instead of propagating to the caller.
        runCatching {
            // The folder is emptied on every call, so only the newest archive remains in the
            // cache; listFiles returning null is tolerated.
            val exportDir = File(activity.cacheDir, "diagnostics/export").apply {
                mkdirs()
                listFiles()?.forEach { it.delete() }
            }
            // The stamp has one-second resolution and makes each archive name unique across
            // exports.
            val stamp = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault()).format(Date())
            val zipFile = File(exportDir, "${APP_LABEL}_diagnostic_$stamp.zip")

            // The same preferences snapshot feeds all three builders, so the report and both JSON
            // files describe one state.
            val prefs = AppUserPreferences.legacyAppSettings(activity)
            val diagnosticText = buildDiagnosticText(activity, prefs)
            val settingsJson = buildSettingsJson(activity, prefs)
            val offlineStateJson = buildOfflineStateJson(prefs)

            // use closes the stream, which writes the ZIP's trailing directory; sharing before
            // this closes would hand out an incomplete archive.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
                zos.putNextEntry(ZipEntry("diagnostic.txt"))
                zos.write(diagnosticText.toByteArray(Charsets.UTF_8))
                zos.closeEntry()

                zos.putNextEntry(ZipEntry("settings_export.json"))
                zos.write(settingsJson.toByteArray(Charsets.UTF_8))
                zos.closeEntry()

                // buildOfflineStateJson returns an empty string when no offline keys exist, so the
                // archive then holds only two entries.
                if (offlineStateJson.isNotBlank()) {
                    zos.putNextEntry(ZipEntry("offline_state.json"))
                    zos.write(offlineStateJson.toByteArray(Charsets.UTF_8))
                    zos.closeEntry()
                }
            }

            // The chooser is started only after the ZIP has been fully written and closed.
            withContext(Dispatchers.Main) {
                shareZip(activity, zipFile)
            }
        }
    }

    private fun buildDiagnosticText(activity: Activity, prefs: SharedPreferences): String {
        val ip = prefs.getString("manager_ip", "")?.trim().orEmpty()
        // The default 18701 applies both when the key is missing and when it holds only
        // whitespace.
        val port = prefs.getString("manager_port", "18701")?.trim().orEmpty().ifEmpty { "18701" }
        val dbName = prefs.getString("manager_db_name", "")?.trim().orEmpty()
        val deviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()
        val objectName = prefs.getString("object_name", "")?.trim().orEmpty()
        val userName = prefs.getString("user_name", "")?.trim().orEmpty()
        val draft = ManagerConnectionReset.savedWorkSummary(activity)
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        return buildString {
            appendLine("=== Microinvest Diagnostic Export ===")
            appendLine("App: $APP_LABEL")
            appendLine("Package: com.lanlavo.fastpos")
            appendLine("Version: 1.30 (code 55)")
            appendLine("Exported: $now")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            // A blank IP prints a dash even if a port is stored.
            appendLine("Manager: ${if (ip.isBlank()) "—" else "http://$ip:$port"}")
            appendLine("Database: ${dbName.ifBlank { "—" }}")
            appendLine("DeviceID: ${deviceId.ifBlank { "—" }}")
            appendLine("Object: ${objectName.ifBlank { "—" }}")
            appendLine("User: ${userName.ifBlank { "—" }}")
            if (draft.hasDrafts) {
                appendLine("Pending work: ${formatDraftSummary(draft.draftCountsByOperation)}")
            } else {
                appendLine("Pending work: none")
            }
            appendLine()
            appendLine("=== Log (last 5000 lines) ===")
            val logText = DiagnosticLogBuffer.readTail()
            if (logText.isBlank()) {
                appendLine("(no log captured yet)")
            } else {
                append(logText)
            }
        }
    }

    /**
     * For counts {"sale"=2, "order"=1} this yields "sale - 2 бр, order - 1 бр", in the map's
     * iteration order.
     */
    private fun formatDraftSummary(counts: Map<String, Int>): String =
        counts.entries.joinToString(", ") { (operation, count) ->
            "$operation - $count бр"
        }

    /**
     * Values are stringified, so numbers and booleans appear as JSON strings in the export.
     */
    private fun buildSettingsJson(activity: Activity, prefs: SharedPreferences): String {
        val map = linkedMapOf<String, Any?>()
        for ((k, v) in prefs.all) {
            if (k in SECRET_KEYS) continue
            if (isOfflineStateKey(k)) continue
            // Apart from offline_orders_json, which goes to the offline file, keys with this
            // prefix appear in neither JSON file.
            if (k.startsWith("offline_")) continue
            map[k] = v?.toString()
        }
        // The user_ prefix keeps user preference keys from overwriting legacy keys with the same
        // name; only SECRET_KEYS is filtered here.
        for ((k, v) in AppUserPreferences.prefs(activity).all) {
            if (k in SECRET_KEYS) continue
            map["user_$k"] = v?.toString()
        }
        return gson.toJson(map)
    }

    private fun buildOfflineStateJson(prefs: SharedPreferences): String {
        val map = linkedMapOf<String, Any?>()
        for ((k, v) in prefs.all) {
            if (isOfflineStateKey(k)) {
                map[k] = v?.toString()
            }
        }
        if (map.isEmpty()) return ""
        return gson.toJson(map)
    }

    /**
     * Draft keys match by prefix so numbered or suffixed variants are caught; the other two must
     * match exactly.
     */
    private fun isOfflineStateKey(key: String): Boolean =
        key.startsWith("order_draft_json") ||
            key.startsWith("op_mi_draft_") ||
            key == "offline_orders_json" ||
            key == "pending_revision_send_json"

    private fun shareZip(activity: Activity, zipFile: File) {
        // The authority must match a provider declared for this package, and getUriForFile throws
        // if the file lies outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            zipFile
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "$APP_LABEL diagnostic")
            // Without the read grant the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(intent, "Изпрати диагностика"))
    }
}
