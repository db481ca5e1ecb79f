/*
 * A fixed in-memory list of fiscal printer models, each tied to one brand, backs lookups by brand,
 * by model id and by brand name. modelsForBrand narrows the list for a chosen brand. findModel and
 * findBrand turn stored string ids back into objects and return null for null or unknown input.
 */
package com.lanlavo.fiscal

object FiscalDeviceCatalog {
    /**
     * The order here is the order modelsForBrand returns. Ids are unique and start with the
     * lowercase brand name. Only Datecs entries carry a fourth value, either "A" or "C"; Daisy,
     * Eltrade and Tremol models pass null for it.
     */
    private val models: List<FiscalDeviceModel> = listOf(
        FiscalDeviceModel("datecs_fp_700", FiscalBrand.DATECS, "FP-700", "A"),
        FiscalDeviceModel("datecs_fp_700x", FiscalBrand.DATECS, "FP-700X", "C"),
        FiscalDeviceModel("datecs_fp_800", FiscalBrand.DATECS, "FP-800", "A"),
        FiscalDeviceModel("datecs_fp_2000", FiscalBrand.DATECS, "FP-2000", "A"),
        FiscalDeviceModel("datecs_fp_650", FiscalBrand.DATECS, "FP-650", "A"),
        FiscalDeviceModel("datecs_dp_05", FiscalBrand.DATECS, "DP-05", "A"),
        FiscalDeviceModel("datecs_dp_05c", FiscalBrand.DATECS, "DP-05C", "C"),
        FiscalDeviceModel("datecs_dp_15", FiscalBrand.DATECS, "DP-15", "A"),
        FiscalDeviceModel("datecs_dp_25", FiscalBrand.DATECS, "DP-25", "A"),
        FiscalDeviceModel("datecs_dp_25x", FiscalBrand.DATECS, "DP-25X", "C"),
        FiscalDeviceModel("datecs_dp_35", FiscalBrand.DATECS, "DP-35", "A"),
        FiscalDeviceModel("datecs_dp_150", FiscalBrand.DATECS, "DP-150", "A"),
        FiscalDeviceModel("datecs_dp_150x", FiscalBrand.DATECS, "DP-150X", "C"),
        FiscalDeviceModel("datecs_wp_50", FiscalBrand.DATECS, "WP-50", "A"),
        FiscalDeviceModel("datecs_wp_50x", FiscalBrand.DATECS, "WP-50X", "C"),
        FiscalDeviceModel("datecs_wp_500x", FiscalBrand.DATECS, "WP-500X", "C"),
        FiscalDeviceModel("datecs_sk1_21f", FiscalBrand.DATECS, "SK1-21F", "A"),
        FiscalDeviceModel("datecs_sk1_31f", FiscalBrand.DATECS, "SK1-31F", "A"),
        FiscalDeviceModel("datecs_fmp_10", FiscalBrand.DATECS, "FMP-10", "A"),
        FiscalDeviceModel("datecs_fmp_55x", FiscalBrand.DATECS, "FMP-55X", "C"),
        FiscalDeviceModel("datecs_fmp_350x", FiscalBrand.DATECS, "FMP-350X", "C"),
        FiscalDeviceModel("daisy_compact_m", FiscalBrand.DAISY, "Compact M", null),
        FiscalDeviceModel("daisy_compact_s", FiscalBrand.DAISY, "Compact S", null),
        FiscalDeviceModel("daisy_easy_plus", FiscalBrand.DAISY, "Easy Plus", null),
        FiscalDeviceModel("daisy_master", FiscalBrand.DAISY, "Master", null),
        FiscalDeviceModel("daisy_compact_plus", FiscalBrand.DAISY, "Compact Plus", null),
        FiscalDeviceModel("daisy_generic", FiscalBrand.DAISY, "Daisy (друг модел)", null),
        FiscalDeviceModel("eltrade_a1", FiscalBrand.ELTRADE, "A1", null),
        FiscalDeviceModel("eltrade_a3", FiscalBrand.ELTRADE, "A3", null),
        FiscalDeviceModel("eltrade_b1", FiscalBrand.ELTRADE, "B1", null),
        FiscalDeviceModel("eltrade_p80", FiscalBrand.ELTRADE, "P80", null),
        FiscalDeviceModel("eltrade_g2", FiscalBrand.ELTRADE, "A6 / G2", null),
        FiscalDeviceModel("eltrade_generic", FiscalBrand.ELTRADE, "Eltrade (друг модел)", null),
        FiscalDeviceModel("tremol_m20", FiscalBrand.TREMOL, "M20", null),
        FiscalDeviceModel("tremol_s25", FiscalBrand.TREMOL, "S25", null),
        FiscalDeviceModel("tremol_fp15", FiscalBrand.TREMOL, "FP15", null),
        FiscalDeviceModel("tremol_fp24", FiscalBrand.TREMOL, "FP24", null),
        FiscalDeviceModel("tremol_m23", FiscalBrand.TREMOL, "M23", null),
        FiscalDeviceModel("tremol_generic", FiscalBrand.TREMOL, "Tremol (друг модел)", null)
    )

    /**
     * Returns every enum entry in FiscalBrand's declaration order, whether or not a brand has
     * models in the list.
     */
    fun allBrands(): List<FiscalBrand> = FiscalBrand.entries

    /**
     * Filters in list order. Every brand has at least six entries; for example, TREMOL yields six,
     * ending with its generic fallback.
     */
    fun modelsForBrand(brand: FiscalBrand): List<FiscalDeviceModel> =
        models.filter { it.brand == brand }

    /**
     * Uses an exact, case-sensitive id match; a null id finds nothing because no model id is null.
     */
    fun findModel(modelId: String?): FiscalDeviceModel? =
        models.find { it.id == modelId }

    /**
     * Compares against the enum constant name ignoring case, so "tremol" and "TREMOL" both give
     * TREMOL; null or unrecognized input returns null.
     */
    fun findBrand(brandId: String?): FiscalBrand? =
        FiscalBrand.entries.find { it.name.equals(brandId, ignoreCase = true) }
}
