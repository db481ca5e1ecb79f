/*
 * Builds a short advisory text that compares the device's RAM with a tier chosen by the number of
 * goods in the catalog. buildAdviceBlock picks the tier with tierFor and reads memory through
 * readDeviceRam. It returns an empty string unless the count is near the tier ceiling, reaches the
 * catalog page limit, or the device is below the tier minimum. The advice lines are joined with
 * newlines, and a missing or negative count yields a fixed prompt instead.
 */
package com.lanlavo.fastpos.util

import android.app.ActivityManager
import android.content.Context

/**
 * Локални препоръки за RAM според размер каталог.
 */
object CatalogDeviceAdvice {

    data class DeviceRamInfo(
        val totalBytes: Long,
        val availBytes: Long,
        val lowMemory: Boolean,
    ) {
        /**
         * Uses binary units, so 3,221,225,472 bytes gives 3.0.
         */
        val totalGbApprox: Double get() = totalBytes / (1024.0 * 1024.0 * 1024.0)
        val availMbApprox: Long get() = availBytes / (1024L * 1024L)
    }

    data class CatalogRamTier(
        val maxGoods: Int,
        val minRamGb: Int,
        val optimalRamGb: Int,
    )

    /**
     * Tiers are chosen by upper bound. For example, 6,000 goods fall in the 8,000 tier, with a
     * minimum of 3 GB and an optimum of 4 GB.
     */
    fun tierFor(goodsCount: Int): CatalogRamTier = when {
        goodsCount <= 5_000 -> CatalogRamTier(5_000, minRamGb = 2, optimalRamGb = 3)
        goodsCount <= 8_000 -> CatalogRamTier(8_000, minRamGb = 3, optimalRamGb = 4)
        goodsCount <= 12_000 -> CatalogRamTier(12_000, minRamGb = 4, optimalRamGb = 6)
        else -> CatalogRamTier(20_000, minRamGb = 6, optimalRamGb = 8)
    }

    fun isNearTierBoundary(goodsCount: Int, tier: CatalogRamTier): Boolean {
        // A zero or negative count is never near a boundary.
        if (goodsCount <= 0) return false
        // The threshold is 90% of the tier maximum. For the 5,000 tier it is 4,500, so 4,600 goods
        // count as near.
        val threshold = (tier.maxGoods * 0.9).toInt().coerceAtLeast(1)
        return goodsCount >= threshold
    }

    fun readDeviceRam(context: Context): DeviceRamInfo? {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return null
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // A non-positive total is treated as unreadable and gives null, which leaves out every
            // RAM line.
            if (mi.totalMem <= 0) return null
            DeviceRamInfo(
                totalBytes = mi.totalMem,
                availBytes = mi.availMem.coerceAtLeast(0),
                lowMemory = mi.lowMemory,
            )
        } catch (_: Throwable) {
            // Any failure while reading memory also yields null instead of propagating.
            null
        }
    }

    /**
     * Buckets the size into common labels, so 2.8 gives "3 GB". At 9.0 or more the value is
     * printed whole, so 11.7 gives "12 GB".
     */
    fun formatRamGbLabel(gb: Double): String {
        val rounded = when {
            gb < 1.6 -> "1–2"
            gb < 2.6 -> "2"
            gb < 3.6 -> "3"
            gb < 4.6 -> "4"
            gb < 6.5 -> "6"
            gb < 9.0 -> "8"
            else -> "%.0f".format(gb)
        }
        return "$rounded GB"
    }

    /**
     * Кратък информационен блок; празен низ = не показвай съвет.
     */
    fun buildAdviceBlock(
        context: Context,
        goodsCount: Int?,
        catalogPageLimit: Int = CatalogFetchLimits.ITEMS_PAGE_SIZE,
    ): String {
        if (goodsCount == null || goodsCount < 0) {
            return "Стоки в базата: — (обновете Мениджъра за проверка на каталога)"
        }

        val tier = tierFor(goodsCount)
        val ram = readDeviceRam(context)
        val nearBoundary = isNearTierBoundary(goodsCount, tier)
        // With the default page size of 20,000, any count of 20,000 or more is flagged.
        val atPageLimit = goodsCount >= catalogPageLimit
        // When RAM is unknown, the device never counts as below the minimum.
        val belowMin = ram?.let { r ->
            isBelowMinimum(r.totalGbApprox, tier.minRamGb, r.lowMemory)
        } ?: false

        // An empty string tells the caller to show no advice.
        if (!nearBoundary && !atPageLimit && !belowMin) {
            return ""
        }

        val lines = mutableListOf<String>()
        lines.add("Стоки в базата: $goodsCount")

        if (ram != null) {
            lines.add(
                "RAM на устройството: ${formatRamGbLabel(ram.totalGbApprox)} " +
                    "(свободна ~${ram.availMbApprox} MB)",
            )
        }

        // The page-limit warning takes precedence, so the near-boundary line appears only below
        // the limit.
        if (atPageLimit) {
            lines.add(
                "Броят достига лимита за зареждане ($catalogPageLimit) — " +
                    "каталогът на телефона може да е непълен.",
            )
        } else if (nearBoundary) {
            lines.add(
                "Каталогът е близо до границата за това ниво (до ${tier.maxGoods} стоки). " +
                    "Минимум ${tier.minRamGb} GB RAM, оптимално ${tier.optimalRamGb} GB.",
            )
        }

        if (belowMin && ram != null) {
            lines.add(
                "Устройството е под минимума за $goodsCount стоки (нужни поне " +
                    "${tier.minRamGb} GB, оптимално ${tier.optimalRamGb} GB). " +
                    "Възможни са забавяния.",
            )
        } else if (nearBoundary && ram != null && !belowMin) {
            val comfortGb = tier.optimalRamGb
            // Suggests the optimum only when the total plus 0.25 GB is still short of it. For
            // example, 3.5 GB in the 8,000 tier gives 3.75 < 4, so the line is added.
            if (ram.totalGbApprox + 0.25 < comfortGb.toDouble()) {
                lines.add(
                    "RAM е над минимума (${tier.minRamGb} GB), за по-спокойна работа са добри $comfortGb GB.",
                )
            }
        }

        return lines.joinToString("\n")
    }

    private fun isBelowMinimum(deviceGb: Double, minGb: Int, lowMemory: Boolean): Boolean {
        // The system low-memory flag forces a below-minimum result regardless of size.
        if (lowMemory) return true
        // The 0.25 GB tolerance lets a device reporting 1.8 GB pass a 2 GB minimum, since 2.05 is
        // not below 2.
        return deviceGb + 0.25 < minGb.toDouble()
    }
}
