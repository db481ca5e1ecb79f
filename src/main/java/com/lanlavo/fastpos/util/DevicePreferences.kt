/*
 * Keeps device settings for thermal printers, scanners, the A4 printer and the scale as JSON
 * strings in the shared app preferences, read and written through one Gson instance. Each loader
 * catches parse failures and returns an empty list or a default config instead. Thermal printer
 * loads drop label-printer entries and pass paper width and ESC/POS fields through
 * ThermalEscPosProfile. Scanner saves and primary-scanner changes copy the chosen scanner into the
 * older single-scanner keys, and an empty scanner list is rebuilt from those keys. Saves use
 * commit, so the write finishes before the call returns.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.lanlavo.fiscal.ThermalEscPosProfile
import java.util.Locale

object DevicePreferences {

    /**
     * The list and config keys hold JSON text, while the primary scanner key holds a plain id
     * string.
     */
    const val PREF_THERMAL_PRINTERS = "saved_printers_json"
    const val PREF_SCANNERS = "device_scanners_json"
    const val PREF_PRIMARY_SCANNER_ID = "device_primary_scanner_id"
    const val PREF_A4_PRINTER = "device_a4_printer_json"
    const val PREF_SCALE = "device_scale_json"

    const val THERMAL_TYPE_LAN = "LAN"
    const val THERMAL_TYPE_BT = "BLUETOOTH"

    data class ScannerDeviceEntry(
        val id: String,
        val name: String,
        val type: String,
        val address: String = "",
        @SerializedName("bridge_com_port") val bridgeComPort: String = "",
        @SerializedName("bridge_baud_rate") val bridgeBaudRate: Int = 9600,
        val enabled: Boolean = true
    )

    /**
     * Every parameter has a default, so Kotlin generates a no-arg constructor that Gson can use,
     * and fields missing from the JSON keep these defaults.
     */
    data class A4PrinterConfig(
        val type: String = A4_TYPE_SYSTEM,
        val name: String = "",
        val address: String = "",
        @SerializedName("bridge_com_port") val bridgeComPort: String = ""
    )

    data class ScaleDeviceConfig(
        val enabled: Boolean = false,
        @SerializedName("connection_type") val connectionType: String = SCALE_CONN_NONE,
        @SerializedName("bridge_host") val bridgeHost: String = "",
        @SerializedName("bridge_com_port") val bridgeComPort: String = "",
        @SerializedName("baud_rate") val baudRate: Int = 9600,
        @SerializedName("protocol_id") val protocolId: String = "",
        @SerializedName("protocol_label") val protocolLabel: String = ""
    )

    const val A4_TYPE_SYSTEM = "SYSTEM"
    const val A4_TYPE_LAN = "LAN"
    const val A4_TYPE_BRIDGE = "BRIDGE"

    const val SCALE_CONN_NONE = "NONE"
    const val SCALE_CONN_BRIDGE = "BRIDGE"

    private val gson = Gson()

    /**
     * Every loader and saver here goes through this one preferences file.
     */
    fun prefs(context: Context): SharedPreferences = AppUserPreferences.prefs(context)

    fun loadThermalPrinters(context: Context): List<ThermalPrinterEntry> = loadThermalPrinters(prefs(context))

    fun loadThermalPrinters(prefs: SharedPreferences): List<ThermalPrinterEntry> {
        // A missing key and a stored null both become "[]", which parses to an empty list.
        val raw = prefs.getString(PREF_THERMAL_PRINTERS, "[]") ?: "[]"
        // The anonymous TypeToken subclass keeps the List element type at runtime, so Gson builds
        // ThermalPrinterEntry objects rather than generic maps.
        val type = object : TypeToken<List<ThermalPrinterEntry>>() {}.type
        // Malformed JSON, or the literal "null", yields an empty list instead of an exception.
        val parsed = runCatching {
            gson.fromJson<List<ThermalPrinterEntry>?>(raw, type) ?: emptyList()
        }.getOrDefault(emptyList())
        // Label printers are kept in the same list but are not thermal receipt printers
        return parsed
            .filter { !LabelPrinting.isLabelPrinterType(it.type) }
            .map { entry ->
                val (proto, cp) = ThermalEscPosProfile.resolveFromStored(
                    entry.escPosProfile,
                    entry.escPosProtocol,
                    entry.escPosCodePage
                )
                // The copy replaces the stored fields with resolved values, so callers get
                // filled-in entries, and a null profile becomes an empty string.
                entry.copy(
                    paperWidthMm = entry.normalizedPaperMm(),
                    escPosProfile = entry.escPosProfile.orEmpty(),
                    escPosProtocol = proto,
                    escPosCodePage = cp
                )
            }
    }

    /**
     * The given list replaces the whole stored array. Because commit is synchronous, a load right
     * afterwards sees the new list.
     */
    fun saveThermalPrinters(context: Context, entries: List<ThermalPrinterEntry>) {
        prefs(context).edit()
            .putString(PREF_THERMAL_PRINTERS, gson.toJson(entries))
            .commit()
    }

    fun loadScanners(context: Context): List<ScannerDeviceEntry> {
        val json = prefs(context).getString(PREF_SCANNERS, "[]") ?: "[]"
        val type = object : TypeToken<List<ScannerDeviceEntry>>() {}.type
        val parsed = runCatching {
            gson.fromJson<List<ScannerDeviceEntry>?>(json, type) ?: emptyList()
        }.getOrDefault(emptyList())
        // Both an empty saved list and an unparsable one fall through to rebuilding from the
        // legacy settings.
        if (parsed.isNotEmpty()) return parsed
        return migrateLegacyScanner(context)
    }

    fun saveScanners(context: Context, entries: List<ScannerDeviceEntry>) {
        prefs(context).edit()
            .putString(PREF_SCANNERS, gson.toJson(entries))
            .commit()
        // This runs after the commit, so the legacy keys follow the list that was just saved.
        syncLegacyScannerMode(context, entries)
    }

    fun enabledScanners(context: Context): List<ScannerDeviceEntry> =
        loadScanners(context).filter { it.enabled }

    fun hasEnabledScannerType(context: Context, type: String): Boolean =
        enabledScanners(context).any { it.type.equals(type, ignoreCase = true) }

    fun anyScannerEnabled(context: Context): Boolean = enabledScanners(context).isNotEmpty()

    fun primaryScannerId(context: Context): String? =
        prefs(context).getString(PREF_PRIMARY_SCANNER_ID, null)

    fun setPrimaryScannerId(context: Context, id: String?) {
        prefs(context).edit()
            .apply {
                // A null or blank id removes the key. primaryScannerId then returns null, and the
                // sync falls back to the first enabled scanner.
                if (id.isNullOrBlank()) {
                    remove(PREF_PRIMARY_SCANNER_ID)
                } else {
                    putString(PREF_PRIMARY_SCANNER_ID, id)
                }
            }
            .commit()
        // The scanners are reloaded so the legacy keys follow the new primary choice.
        syncLegacyScannerMode(context, loadScanners(context))
    }

    fun loadA4Printer(context: Context): A4PrinterConfig {
        // When nothing is stored, defaults are returned without parsing.
        val json = prefs(context).getString(PREF_A4_PRINTER, null) ?: return A4PrinterConfig()
        return runCatching { gson.fromJson(json, A4PrinterConfig::class.java) }
            .getOrDefault(A4PrinterConfig())
    }

    fun saveA4Printer(context: Context, config: A4PrinterConfig) {
        prefs(context).edit().putString(PREF_A4_PRINTER, gson.toJson(config)).commit()
    }

    fun loadScale(context: Context): ScaleDeviceConfig {
        val json = prefs(context).getString(PREF_SCALE, null) ?: return ScaleDeviceConfig()
        return runCatching { gson.fromJson(json, ScaleDeviceConfig::class.java) }
            .getOrDefault(ScaleDeviceConfig())
    }

    fun saveScale(context: Context, config: ScaleDeviceConfig) {
        prefs(context).edit().putString(PREF_SCALE, gson.toJson(config)).commit()
    }

    /**
     * Lowercasing makes "Bluetooth" and "BLUETOOTH" share one label. An unknown type is returned
     * unchanged.
     */
    fun scannerTypeLabel(type: String): String = when (type.lowercase(Locale.ROOT)) {
        "none" -> "Без"
        "builtin" -> "Вграден"
        "camera" -> "Камера"
        "bluetooth" -> "Bluetooth"
        "bridge" -> "Bridge (COM)"
        else -> type
    }

    /**
     * Any type other than LAN or BRIDGE, including an empty string, is labeled as the system
     * printer.
     */
    fun a4TypeLabel(type: String): String = when (type.uppercase(Locale.ROOT)) {
        A4_TYPE_LAN -> "LAN"
        A4_TYPE_BRIDGE -> "Bridge"
        else -> "Системен (Android)"
    }

    fun bridgeUsbHint(): String =
        "USB устройства на Windows компютър (везна, ФУ, скенер) се ползват през FastBridge, ако в Диспечер на устройства се виждат като COM порт."

    // Builds a single scanner entry from the older single-scanner settings
    private fun migrateLegacyScanner(context: Context): List<ScannerDeviceEntry> {
        // Mode "none" means there is no legacy scanner, so the list stays empty.
        val mode = ScannerPreferences.getMode(context)
        if (mode == "none") return emptyList()
        val prefs = prefs(context)
        // For example, mode "bluetooth" with a blank stored name gives "Bluetooth скенер", and
        // mode "camera" gives "Камера".
        val name = when (mode) {
            "bluetooth" -> prefs.getString("scanner_bt_name", "")?.trim()
                .orEmpty()
                .ifBlank { "Bluetooth скенер" }
            else -> scannerTypeLabel(mode)
        }
        // The entry uses the fixed id "legacy" and is enabled by default. It is not saved here, so
        // every load rebuilds it until a non-empty list is saved.
        val entry = ScannerDeviceEntry(
            id = "legacy",
            name = name,
            type = mode,
            address = prefs.getString("scanner_bt_address", "") ?: ""
        )
        return listOf(entry)
    }

    // Mirrors the active scanner back into the older single-scanner settings
    private fun syncLegacyScannerMode(context: Context, entries: List<ScannerDeviceEntry>) {
        val primary = primaryScannerId(context)
        // The primary counts only if it is enabled. For example, with a disabled primary A and an
        // enabled B, B becomes active, and with no enabled entry the mode becomes "none".
        val active = entries.firstOrNull { it.id == primary && it.enabled }
            ?: entries.firstOrNull { it.enabled }
        // Unlike the commits above, apply writes asynchronously.
        prefs(context).edit().apply {
            if (active == null) {
                putString("scanner_input_mode", "none")
                remove("scanner_bt_address")
                remove("scanner_bt_name")
            } else {
                putString("scanner_input_mode", active.type)
                // The match is case-sensitive, and for any other type the previously stored
                // Bluetooth address and name are left in place.
                if (active.type == "bluetooth") {
                    putString("scanner_bt_address", active.address)
                    putString("scanner_bt_name", active.name)
                }
            }
        }.apply()
    }

    /**
     * The paper width defaults to 79 mm when it is missing from the constructor arguments, and the
     * three ESC/POS fields may be null in stored JSON.
     */
    data class ThermalPrinterEntry(
        val id: String,
        val type: String,
        val name: String,
        val address: String,
        @SerializedName("paper_width_mm") val paperWidthMm: Int = 79,
        @SerializedName("esc_pos_profile") val escPosProfile: String? = null,
        @SerializedName("esc_pos_protocol") val escPosProtocol: String? = null,
        @SerializedName("esc_pos_code_page") val escPosCodePage: String? = null
    ) {
        /**
         * Entries from loadThermalPrinters already hold this normalized width, so calling it again
         * on them repeats the same conversion.
         */
        fun normalizedPaperMm(): Int = ThermalEscPosProfile.normalizePaperMm(paperWidthMm)

        /**
         * Each call resolves again from the three stored fields, and resolvedCodePage takes the
         * second value of the same pair.
         */
        fun resolvedProtocol(): String = ThermalEscPosProfile.resolveFromStored(
            escPosProfile, escPosProtocol, escPosCodePage
        ).first

        fun resolvedCodePage(): String = ThermalEscPosProfile.resolveFromStored(
            escPosProfile, escPosProtocol, escPosCodePage
        ).second
    }
}
