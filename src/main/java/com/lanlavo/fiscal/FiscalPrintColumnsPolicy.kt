/*
 * Decides how many print columns a fiscal device uses, from the count the device reports, its
 * model id and its stored paper width, and also gives per-model hint text. In resolvePrintColumns
 * a valid reported count wins. Otherwise, wide-capable models on 79 mm paper get 48 and all others
 * get the per-model narrow value. innerTextColumns derives the usable text width from that, and
 * normalizeStoredPaperWidth stops a stored 79 mm from sticking to a model that cannot use it.
 */
package com.lanlavo.fiscal

object FiscalPrintColumnsPolicy {

    /**
     * Only these reported counts are accepted by resolvePrintColumns, so a report of 40, for
     * example, is ignored.
     */
    val VALID_PRINT_COLUMNS = setOf(31, 32, 42, 48, 64)

    private val ELTRADE_MODELS = setOf(
        "eltrade_a1",
        "eltrade_a3",
        "eltrade_b1",
        "eltrade_p80",
        "eltrade_g2",
        "eltrade_generic"
    )
    /**
     * Used only for hint text; the width logic relies on these models being absent from
     * WIDE_CAPABLE_MODELS.
     */
    private val ELTRADE_NARROW_ONLY = setOf("eltrade_a1", "eltrade_a3", "eltrade_b1")

    private val DAISY_MODELS = setOf(
        "daisy_compact_m",
        "daisy_compact_s",
        "daisy_easy_plus",
        "daisy_master",
        "daisy_compact_plus",
        "daisy_generic"
    )
    /** Compact M/S — 31 колони. */
    private val DAISY_NARROW_ONLY = setOf("daisy_compact_m", "daisy_compact_s")

    private val TREMOL_MODELS = setOf(
        "tremol_m20",
        "tremol_s25",
        "tremol_fp15",
        "tremol_fp24",
        "tremol_m23",
        "tremol_generic"
    )
    /** M20 / S25 / M23 — само 32 колони. */
    private val TREMOL_NARROW_ONLY = setOf("tremol_m20", "tremol_s25", "tremol_m23")

    private val MODEL_PRINT_COLUMNS_42 = setOf(
        "datecs_dp_25x",
        "datecs_dp_05c",
        "datecs_dp_150x",
        "datecs_wp_50x",
        "datecs_wp_500x"
    )

    private val MODEL_PRINT_COLUMNS_32 = setOf("datecs_fmp_55x")

    private val MODEL_PRINT_COLUMNS_CONFIGURABLE = setOf("datecs_fp_700x", "datecs_fmp_350x")

    /**
     * Only models in this set can reach 48 columns through a 79 mm paper setting.
     */
    private val WIDE_CAPABLE_MODELS = setOf(
        "datecs_fp_700x",
        "datecs_fmp_350x",
        "daisy_easy_plus",
        "daisy_master",
        "daisy_compact_plus",
        "daisy_generic",
        "eltrade_p80",
        "eltrade_g2",
        "eltrade_generic",
        "tremol_fp15",
        "tremol_fp24",
        "tremol_generic"
    )

    /**
     * Null or blank ids count as not wide-capable.
     */
    fun supportsWidePaper(modelId: String?): Boolean =
        !modelId.isNullOrBlank() && modelId in WIDE_CAPABLE_MODELS

    /** Datecs, Daisy, Eltrade и Tremol — можно да се зададе 57/79 mm. */
    fun supportsPaperWidthSetting(brand: com.lanlavo.fiscal.FiscalBrand): Boolean =
        brand == com.lanlavo.fiscal.FiscalBrand.DATECS ||
            brand == com.lanlavo.fiscal.FiscalBrand.DAISY ||
            brand == com.lanlavo.fiscal.FiscalBrand.ELTRADE ||
            brand == com.lanlavo.fiscal.FiscalBrand.TREMOL

    /**
     * Order matters: Daisy Compact M/S sit in both Daisy sets, so the narrow set is checked first
     * to give 31 rather than 42. Unknown or null ids get 31.
     */
    private fun narrowPrintColumns(config: FiscalDeviceConfig): Int {
        val modelId = config.modelId
        return when {
            modelId in ELTRADE_MODELS -> 32
            modelId in DAISY_NARROW_ONLY -> 31
            modelId in DAISY_MODELS -> 42
            modelId in TREMOL_MODELS -> 32
            modelId in MODEL_PRINT_COLUMNS_32 -> 32
            modelId in MODEL_PRINT_COLUMNS_42 -> 42
            modelId in MODEL_PRINT_COLUMNS_CONFIGURABLE -> 42
            else -> 31
        }
    }

    /**
     * @param devicePrintColumns колони, отчетени от ФУ; невалидни стойности се игнорират.
     */
    fun resolvePrintColumns(config: FiscalDeviceConfig, devicePrintColumns: Int? = null): Int {
        // A reported count in VALID_PRINT_COLUMNS returns at once, for example 64 even on 56 mm
        // paper. Null or other values fall through to the model rules.
        devicePrintColumns
            ?.takeIf { it in VALID_PRINT_COLUMNS }
            ?.let { return it }
        if (!supportsWidePaper(config.modelId)) {
            return narrowPrintColumns(config)
        }
        // For example, daisy_master at 79 mm gives 48 and at 57 mm gives 42, while daisy_compact_m
        // at 79 mm never reaches this branch and gives 31.
        return if (config.paperWidthMm >= 79) {
            48
        } else {
            narrowPrintColumns(config)
        }
    }

    /** Работна ширина на текстов ред (1 ляв + 1 десен margin). */
    fun innerTextColumns(printColumns: Int): Int =
        (printColumns - 2).coerceAtLeast(1)

    /**
     * For example, tremol_fp15 at 79 mm resolves to 48 columns, leaving 46 for text.
     */
    fun innerTextColumns(
        config: FiscalDeviceConfig,
        devicePrintColumns: Int? = null
    ): Int = innerTextColumns(resolvePrintColumns(config, devicePrintColumns))

    /** Връща 56 mm, ако е запазено 79 mm за модел без поддръжка на широка лента. */
    fun normalizeStoredPaperWidth(config: FiscalDeviceConfig): FiscalDeviceConfig {
        // Only an exact 79 on a model that is not wide-capable is rewritten, returned as a copy;
        // other widths pass through unchanged.
        if (supportsWidePaper(config.modelId) || config.paperWidthMm != 79) return config
        return config.copy(paperWidthMm = 56)
    }

    /**
     * The narrow-only sets are subsets of their family sets, so they must be matched first; a null
     * id gets the 31-column text.
     */
    fun columnsHintForModel(modelId: String?): String = when (modelId) {
        in ELTRADE_NARROW_ONLY ->
            "Eltrade — 56/57 mm лента, до 32 знака на ред (B1/A1/A3)."
        in ELTRADE_MODELS ->
            "Eltrade — 56 mm → 32 знака, 79 mm → 48 знака на ред."
        in DAISY_NARROW_ONLY ->
            "Daisy Compact S/M — 31 колони (до 29 знака на ред)."
        in DAISY_MODELS ->
            "Daisy — 57 mm → 42 колони, 79 mm → 48 колони."
        in TREMOL_NARROW_ONLY ->
            "Tremol — 32 колони (до 30 знака коментар); 57 mm лента."
        in TREMOL_MODELS ->
            "Tremol — 57 mm → 32 колони, 79 mm → 48 колони."
        in MODEL_PRINT_COLUMNS_42 ->
            "42 колони на ФУ → до 40 знака на ред (cmd 54)."
        in MODEL_PRINT_COLUMNS_32 ->
            "32 колони на ФУ → до 30 знака на ред."
        in MODEL_PRINT_COLUMNS_CONFIGURABLE ->
            "42/48/64 колони по настройка на ФУ; 57 mm → 42, 79 mm → 48 колони."
        else ->
            "31 колони (Group A) → до 29 знака на ред."
    }
}
