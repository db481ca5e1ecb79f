/*
 * Maps a configured device to Datecs group "C" or "A", and returns "A" for anything not recognised
 * as C.
 */
package com.lanlavo.fiscal.datecs

import com.lanlavo.fiscal.FiscalDeviceConfig

object DatecsDeviceGroups {
    private val GROUP_C_MODEL_IDS = setOf(
        "datecs_dp_05c",
        "datecs_dp_25x",
        "datecs_dp_150x",
        "datecs_wp_50x",
        "datecs_wp_500x",
        "datecs_fp_700x",
        "datecs_fmp_55x",
        "datecs_fmp_350x",
    )
    private val GROUP_C_MODEL_NAMES = setOf("DP-05C", "DP-25X", "DP-150X", "WP-50X", "WP-500X", "FP-700X", "FMP-55X", "FMP-350X")

    fun resolve(config: FiscalDeviceConfig, queriedModel: String?): String {
        // Only an explicit "C" returns early here; any other group value falls through to the
        // checks below.
        val modelGroup = config.model?.datecsDeviceGroup?.trim()?.uppercase()
        if (modelGroup == "C") {
            return "C"
        }
        // The model id match is exact and case-sensitive, unlike the queried name check below.
        if (config.modelId in GROUP_C_MODEL_IDS) {
            return "C"
        }
        val model = queriedModel?.trim().orEmpty()
        if (model.isNotEmpty() && GROUP_C_MODEL_NAMES.any { it.equals(model, ignoreCase = true) }) {
            return "C"
        }
        return "A"
    }
}
