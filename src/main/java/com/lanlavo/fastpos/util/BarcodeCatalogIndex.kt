/*
 * Builds an in-memory lookup from an item list so a scanned barcode can be resolved to items
 * without walking the whole catalog. build visits each item once. It files the entries of its up
 * to three barcode columns under several text variants, and its mask templates under their
 * expected scan length and, for fixed masks, under their normalized value as well.
 * findTemplateMatches tries the exact-value map first and falls back to the length bucket, parsing
 * each candidate template against the scan, while findPlainBarcodeMatches consults only the
 * plain-column map. forItems keeps one built index and reuses it while callers pass the same list
 * instance.
 */
package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.ui.screens.ItemTemplateBarcodeMatch
import com.lanlavo.fastpos.ui.screens.barcodeMaskTemplatesForItemInPriorityOrder
import com.lanlavo.fastpos.ui.screens.microinvestMaskScanLength
import com.lanlavo.fastpos.ui.screens.normalizeBarcodeScanInput
import com.lanlavo.fastpos.ui.screens.parseRevisionTemplateBarcode
import com.lanlavo.fastpos.ui.screens.splitBarcodeFieldEntries
import java.util.Locale

/**
 * Instances are made only by build, so the three maps are filled once and then only read by the
 * two lookup methods.
 */
class BarcodeCatalogIndex private constructor(
    /** Mask templates grouped by the scan length they expect. */
    private val byScanLength: Map<Int, List<MaskEntry>>,
    /** Fixed masks (no date, weight, lot or count fields), keyed by their normalized value. */
    private val exactBarcodeToItems: Map<String, List<MaskEntry>>,
    /** Plain barcode column values (raw, lowercased and normalized keys). */
    private val plainBarcodeToItems: Map<String, List<ItemDTO>>
) {
    private data class MaskEntry(
        val item: ItemDTO,
        val template: String
    )

    fun findTemplateMatches(scannedRaw: String): List<ItemTemplateBarcodeMatch> {
        val scanned = normalizeBarcodeScanInput(scannedRaw)
        if (scanned.isEmpty()) return emptyList()
        /**
         * An exact hit ends the search only when at least one of its templates actually parses the
         * scan; if every parse fails, control drops to the length-based search below, which still
         * holds the same fixed masks.
         */
        exactBarcodeToItems[scanned]?.let { exact ->
            val matches = exact.mapNotNull { entry ->
                val parsed = parseRevisionTemplateBarcode(entry.template, scanned) ?: return@mapNotNull null
                ItemTemplateBarcodeMatch(
                    item = entry.item,
                    template = entry.template,
                    parsed = parsed
                )
            }
            if (matches.isNotEmpty()) {
                // Duplicates are removed by item id, lot, quantity and expiry together, with nulls
                // replaced by "" or -1.0 so absent fields compare equal; of two templates that
                // decode a scan identically for one item, the first in list order is kept.
                return matches.distinctBy { m ->
                    Pair(
                        Pair(m.item.id, m.parsed.lot ?: ""),
                        Pair(m.parsed.quantity ?: -1.0, m.parsed.expiryIso ?: "")
                    )
                }
            }
        }
        /**
         * Only templates whose computed scan length equals the scan's length are tried, so a
         * 13-character scan is parsed against the bucket for 13 and never against 12 or 14.
         */
        val matches = (byScanLength[scanned.length] ?: emptyList()).mapNotNull { entry ->
            val parsed = parseRevisionTemplateBarcode(entry.template, scanned) ?: return@mapNotNull null
            ItemTemplateBarcodeMatch(
                item = entry.item,
                template = entry.template,
                parsed = parsed
            )
        }
        return matches.distinctBy { m ->
            Pair(
                Pair(m.item.id, m.parsed.lot ?: ""),
                Pair(m.parsed.quantity ?: -1.0, m.parsed.expiryIso ?: "")
            )
        }
    }

    fun findPlainBarcodeMatches(scannedRaw: String): List<ItemDTO> {
        val trimmed = scannedRaw.trim()
        if (trimmed.isEmpty()) return emptyList()
        val normalized = normalizeBarcodeScanInput(trimmed)
        // The linked set drops an item found under more than one key, or filed twice under one
        // key, while keeping first-found order.
        val out = LinkedHashSet<ItemDTO>()
        // The same variants that plainBarcodeKeys stored are probed: trimmed text, its lowercase,
        // the normalized form and its lowercase, so a stored "AB12" is also found from a scan of
        // "ab12".
        for (key in listOf(trimmed, normalized)) {
            if (key.isEmpty()) continue
            plainBarcodeToItems[key]?.let { out.addAll(it) }
            plainBarcodeToItems[key.lowercase()]?.let { out.addAll(it) }
        }
        return out.toList()
    }

    companion object {
        @Volatile
        private var cached: BarcodeCatalogIndex? = null

        @Volatile
        private var cachedItems: List<ItemDTO>? = null

        fun forItems(items: List<ItemDTO>): BarcodeCatalogIndex {
            val index = cached
            // Reuse is by reference identity, not content: a new list with equal items causes a
            // rebuild, and a list changed in place keeps returning the old index until invalidate
            // is called.
            if (index != null && items === cachedItems) return index
            return build(items).also {
                cached = it
                cachedItems = items
            }
        }

        fun invalidate() {
            cached = null
            cachedItems = null
        }

        fun build(items: List<ItemDTO>): BarcodeCatalogIndex {
            val byLength = mutableMapOf<Int, MutableList<MaskEntry>>()
            val exact = mutableMapOf<String, MutableList<MaskEntry>>()
            val plain = mutableMapOf<String, MutableList<ItemDTO>>()
            for (item in items) {
                // Fixed barcode columns (up to 3): scan resolves product without structured mask parsing.
                for (raw in listOf(item.barcode, item.barcode2, item.barcode3)) {
                    val value = raw?.trim().orEmpty()
                    if (value.isEmpty()) continue
                    // One column may hold several entries, and each one is indexed on its own; if
                    // the same entry appears in two columns, the item is added to that key twice,
                    // which the lookup's set later absorbs.
                    for (part in splitBarcodeFieldEntries(value)) {
                        for (key in plainBarcodeKeys(part)) {
                            plain.getOrPut(key) { mutableListOf() }.add(item)
                        }
                    }
                }
                for (raw in barcodeMaskTemplatesForItemInPriorityOrder(item)) {
                    val template = raw.trim()
                    if (template.isEmpty()) continue
                    // Fixed masks go into the exact map here and into the length map below, so the
                    // fallback search in findTemplateMatches still reaches them.
                    if (isFixedBarcodeMask(template)) {
                        val digits = normalizeBarcodeScanInput(template)
                        if (digits.isNotEmpty()) {
                            exact.getOrPut(digits) { mutableListOf() }.add(MaskEntry(item, template))
                        }
                    }
                    val length = microinvestMaskScanLength(template)
                    byLength.getOrPut(length) { mutableListOf() }.add(MaskEntry(item, template))
                }
            }
            return BarcodeCatalogIndex(byLength, exact, plain)
        }

        /** Raw, lowercased and normalized variants of one barcode entry. */
        private fun plainBarcodeKeys(part: String): List<String> {
            val trimmed = part.trim()
            if (trimmed.isEmpty()) return emptyList()
            val normalized = normalizeBarcodeScanInput(trimmed)
            return listOf(
                trimmed,
                trimmed.lowercase(),
                normalized,
                normalized.lowercase()
            ).filter { it.isNotEmpty() }.distinct()
        }

        /**
         * Scans left to right, stepping over the six two-letter tokens as whole units so their
         * letters are never tested singly; any other 'w', 'l' or 'c' rejects the mask. For example
         * "12eyw" skips "ey" and then fails on 'w', "PD123" passes, and an empty mask returns
         * false.
         */
        private fun isFixedBarcodeMask(mask: String): Boolean {
            val lower = mask.lowercase()
            var i = 0
            while (i < lower.length) {
                when {
                    lower.startsWith("ey", i) || lower.startsWith("em", i) ||
                        lower.startsWith("ed", i) || lower.startsWith("py", i) ||
                        lower.startsWith("pm", i) || lower.startsWith("pd", i) -> i += 2
                    lower[i] == 'w' || lower[i] == 'l' || lower[i] == 'c' -> return false
                    else -> i++
                }
            }
            return lower.isNotEmpty()
        }
    }
}
