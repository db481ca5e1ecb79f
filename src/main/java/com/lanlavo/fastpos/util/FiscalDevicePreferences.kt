/*
 * Stores one fiscal printer configuration as a single JSON string in app preferences and reads it
 * back. On save, the config is normalized through FiscalBridgeDefaults, mapped to a private
 * storage shape with fixed JSON keys, and written. On load, that shape is parsed, converted back
 * and normalized again. The status checks are all built on load, so each call parses the stored
 * JSON afresh.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalBridgeDefaults
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig

/** Фискален бон принтер от настройка `fiscal_device_config_json`. */
object FiscalDevicePreferences {
    /**
     * Key that holds the JSON; renaming it leaves configs saved under the old key unread.
     */
    const val PREF_FISCAL_DEVICE_JSON = "fiscal_device_config_json"

    private val gson = Gson()

    /**
     * Returns null when the key is missing or blank, or when parsing fails. It also returns null
     * when the stored brand is not a FiscalBrand entry. runCatching turns any exception from Gson
     * or normalizeConfig into null instead of letting it propagate.
     */
    fun load(context: Context): FiscalDeviceConfig? {
        return AppUserPreferences.prefs(context).getString(PREF_FISCAL_DEVICE_JSON, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { raw ->
                runCatching {
                    // Gson yields null for JSON such as the literal null, and the safe-call chain
                    // passes that through as a null result.
                    gson.fromJson(raw, StoredFiscalDeviceConfig::class.java)
                        ?.toConfig()
                        ?.let { FiscalBridgeDefaults.normalizeConfig(it) }
                }.getOrNull()
            }
    }

    fun save(
        context: Context,
        config: FiscalDeviceConfig?,
    ) {
        // A null config removes the key, so load then returns null and hasDevice turns false;
        // commit writes synchronously.
        if (config == null) {
            AppUserPreferences.prefs(context).edit().remove(PREF_FISCAL_DEVICE_JSON).commit()
        } else {
            // Normalizing before mapping makes the stored JSON match what load would hand back
            // after its own normalization.
            val normalized = FiscalBridgeDefaults.normalizeConfig(config)
            AppUserPreferences.putString(
                context,
                PREF_FISCAL_DEVICE_JSON,
                gson.toJson(StoredFiscalDeviceConfig.from(normalized)),
            )
        }
    }

    /**
     * Needs a config that loads and also passes FiscalDeviceConfig's own isConfigured check,
     * whereas hasDevice only needs the config to load.
     */
    fun isConfigured(context: Context): Boolean = load(context)?.isConfigured() == true

    /** Има записан фискален принтер в настройки. */
    fun hasDevice(context: Context): Boolean = load(context) != null

    /** Фискалният бутон е видим, когато има устройство. */
    fun showOnHomeScreen(context: Context): Boolean = hasDevice(context)

    /**
     * Brand is kept as its enum name and communication type as its prefValue string. The toConfig
     * fallbacks exist because Gson does not run this constructor, so keys absent from the JSON
     * come in as null or 0 rather than these defaults.
     */
    private data class StoredFiscalDeviceConfig(
        @SerializedName("brand") val brand: String,
        @SerializedName("model_id") val modelId: String,
        @SerializedName("communication_type") val communicationType: String,
        @SerializedName("address") val address: String,
        @SerializedName("display_name") val displayName: String = "",
        @SerializedName("operator_number") val operatorNumber: String = "1",
        @SerializedName("operator_password") val operatorPassword: String = "0000",
        @SerializedName("paper_width_mm") val paperWidthMm: Int = 56,
        @SerializedName("bridge_host") val bridgeHost: String = "",
        @SerializedName("bridge_com_port") val bridgeComPort: String = "",
        @SerializedName("bridge_baud_rate") val bridgeBaudRate: Int = 115200,
    ) {
        fun toConfig(): FiscalDeviceConfig? {
            // A brand name that matches no entry makes the whole stored config unreadable, and
            // load returns null.
            val brandEnum = FiscalBrand.entries.find { it.name == brand } ?: return null
            // If the JSON has no bridge_baud_rate key, the value arrives as 0 and is passed on
            // unchanged.
            return FiscalDeviceConfig(
                brand = brandEnum,
                modelId = modelId,
                communicationType = FiscalCommunicationType.fromPref(communicationType),
                address = address,
                displayName = displayName ?: "",
                operatorNumber = operatorNumber ?: "1",
                operatorPassword = operatorPassword ?: "0000",
                paperWidthMm = if (paperWidthMm == 79) 79 else 56,
                bridgeHost = bridgeHost ?: "",
                bridgeComPort = bridgeComPort ?: "",
                bridgeBaudRate = bridgeBaudRate,
            )
        }

        companion object {
            /**
             * Inverse of toConfig, applying the same 79-or-56 clamp on write.
             */
            fun from(config: FiscalDeviceConfig) = StoredFiscalDeviceConfig(
                brand = config.brand.name,
                modelId = config.modelId,
                communicationType = config.communicationType.prefValue,
                address = config.address,
                displayName = config.displayName,
                operatorNumber = config.operatorNumber,
                operatorPassword = config.operatorPassword,
                paperWidthMm = if (config.paperWidthMm == 79) 79 else 56,
                bridgeHost = config.bridgeHost,
                bridgeComPort = config.bridgeComPort,
                bridgeBaudRate = config.bridgeBaudRate,
            )
        }
    }
}
