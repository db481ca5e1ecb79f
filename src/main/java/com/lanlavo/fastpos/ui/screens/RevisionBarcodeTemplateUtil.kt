package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.StoreDTO
import com.lanlavo.fastpos.util.BarcodeCatalogIndex
import java.time.LocalDate
import java.util.Locale
import kotlin.math.pow

/** Нормализация скана с пистолета: удаляет переводы строк, пробелы, GS/RS, скобки и префикс AIM (`]xN`). */
internal fun normalizeBarcodeScanInput(s: String): String {
    val cleaned = buildString(s.length) {
        for (c in s) {
            when (c) {
                '\n', '\r', '\u001D', '\u001E', ' ', '(', ')' -> Unit
                else -> append(c)
            }
        }
    }.trim()
    // An AIM symbology identifier is exactly `]`, one letter and one digit, for example "]C1". It
    // is removed only when it is at the very start of the scan.
    return if (cleaned.length >= 3 && cleaned[0] == ']' && cleaned[1].isLetter() && cleaned[2].isDigit()) {
        cleaned.substring(3).trim()
    } else {
        cleaned
    }
}

/** Строки из одного поля штрихкода: несколько масок/EAN через перенос строки, `;` или `,` или пробел между сегментами. */
internal fun splitBarcodeFieldEntries(block: String): List<String> {
    if (block.isBlank()) return emptyList()
    val manual = block.split(Regex("[\\n\\r,;]+"))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    val out = mutableListOf<String>()
    for (part in manual) {
        // Whitespace also separates entries. Because of this, a single mask can never contain a
        // space, even though a space is a format character in masks.
        val tokens = part.split(Regex("\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
        out.addAll(tokens)
    }
    return out
}

/** Все строки масок из полей ШК номенклатуры (с разбором многострочных/с запятой и через пробел). */
internal fun barcodeMaskTemplatesFromItem(item: ItemDTO): List<String> {
    val out = mutableListOf<String>()
    listOf(item.barcode, item.barcode2, item.barcode3).forEach { raw ->
        val block = raw?.trim().orEmpty()
        if (block.isEmpty()) return@forEach
        splitBarcodeFieldEntries(block).forEach { line ->
            if (line !in out) out.add(line)
        }
    }
    return out
}

/** Маска содержит плейсхолдер лота: `ll…` или одиночная `l` (регистр не важен). */
internal fun barcodeMaskHasLotPlaceholder(templateRaw: String): Boolean {
    val t = templateRaw.trim().lowercase(Locale.ROOT)
    if (Regex("l{2,}").containsMatchIn(t)) return true
    // A lone `l` counts only when no letter touches it. In "lot", `l` is followed by `o`, so that
    // mask has no lot placeholder, while "ll" anywhere always counts.
    return Regex("(?<![a-z])l(?![a-z])").containsMatchIn(t)
}

/** Сначала маски с `l` (лот), затем остальные. */
internal fun barcodeMaskTemplatesForItemInPriorityOrder(item: ItemDTO): List<String> {
    val all = barcodeMaskTemplatesFromItem(item)
    val withL = all.filter { barcodeMaskHasLotPlaceholder(it) }
    val withoutL = all.filter { !barcodeMaskHasLotPlaceholder(it) }
    // Masks that carry a lot are tried first. When several masks fit the same scan length, the one
    // that also extracts a lot wins. The original order is kept within each group.
    return withL + withoutL
}

fun ItemDTO.hasQuantityInBarcodeTemplate(): Boolean =
    barcodeMaskTemplatesFromItem(this).any { barcodeMaskHasQuantityPlaceholder(it) }

/** Маска содержит плейсхолдер количества (`w`), регистр не важен. */
internal fun barcodeMaskHasQuantityPlaceholder(templateRaw: String): Boolean {
    val t = templateRaw.lowercase(Locale.ROOT)
    return t.contains('w')
}

/**
 * Маска содержит хотя бы один из: `s`, `o`, изолированный `n` (как в `barcodeMaskHasLotPlaceholder`), или `l` (лот).
 */
internal fun barcodeMaskHasLotMetaPlaceholder(templateRaw: String): Boolean {
    if (barcodeMaskHasLotPlaceholder(templateRaw)) return true
    val t = templateRaw.trim().lowercase(Locale.ROOT)
    if (t.contains('s') || t.contains('o')) return true
    return Regex("(?<![a-z])n(?![a-z])").containsMatchIn(t)
}

/**
 * В маске нет плейсхолдера количества (`w`), но штрихкод несёт признаки лота (лот, срок годности, `s`/`o`/`n`):
 * при включённой настройке авто кол-во 1 считаем, что подставится единица.
 */
internal fun templateMaskImpliesDefaultQtyOne(
    templateRaw: String,
    parsed: RevisionParsedTemplateBarcode,
): Boolean {
    if (barcodeMaskHasQuantityPlaceholder(templateRaw)) return false
    // A parsed quantity above zero already came from the scan, so there is no default to imply.
    val maskQty = parsed.quantity ?: 0.0
    if (maskQty > 0.0) return false
    if (barcodeMaskHasLotMetaPlaceholder(templateRaw)) return true
    if (!parsed.lot.isNullOrBlank() || !parsed.expiryIso.isNullOrBlank()) return true
    return false
}

/**
 * Кол-во из шаблона ШК в накладную:
 * 1) разобранное кол-во > 0 → оно;
 * 2) маска с `w` без кол-ва → 0;
 * 3) иначе при включении настройки → 1, без неё → 0.
 */
internal fun resolveTemplateScanQuantity(
    templateRaw: String,
    parsed: RevisionParsedTemplateBarcode,
    autoQtyOneEnabled: Boolean,
): Double {
    // A negative parsed quantity is treated as zero and then falls through to the mask and setting
    // rules.
    val maskQty = (parsed.quantity ?: 0.0).coerceAtLeast(0.0)
    if (maskQty > 0.0) return maskQty
    // A mask with `w` that produced no quantity gives 0 rather than a default of 1, even when the
    // setting is on.
    if (barcodeMaskHasQuantityPlaceholder(templateRaw)) return 0.0
    if (autoQtyOneEnabled) return 1.0
    return 0.0
}

/** Итоговый флаг «авто кол-во 1» для скана по шаблону ШК. */
internal fun effectiveAutoQtyOneForTemplateScan(
    templateRaw: String,
    parsed: RevisionParsedTemplateBarcode,
    isAutoQtyOneEnabledForFlow: Boolean,
    autoQtyOneSettingOn: Boolean,
    enableLotOnlyMaskQtyOneForPurchase: Boolean,
): Boolean {
    // The flow-level flag overrides everything. Otherwise all three conditions for the lot-only
    // purchase case must hold.
    if (isAutoQtyOneEnabledForFlow) return true
    return enableLotOnlyMaskQtyOneForPurchase &&
        autoQtyOneSettingOn &&
        templateMaskImpliesDefaultQtyOne(templateRaw, parsed)
}

fun resolveTemplateScanQuantityForScan(
    templateRaw: String,
    parsed: RevisionParsedTemplateBarcode,
    isAutoQtyOneEnabledForFlow: Boolean,
    autoQtyOneSettingOn: Boolean,
    enableLotOnlyMaskQtyOneForPurchase: Boolean,
): Double = resolveTemplateScanQuantity(
    templateRaw,
    parsed,
    effectiveAutoQtyOneForTemplateScan(
        templateRaw,
        parsed,
        isAutoQtyOneEnabledForFlow,
        autoQtyOneSettingOn,
        enableLotOnlyMaskQtyOneForPurchase,
    ),
)

fun ItemDTO.hasWeightBarcodeTemplate(): Boolean = hasQuantityInBarcodeTemplate()

fun ItemDTO.hasScannableBarcode(): Boolean =
    barcodeMaskTemplatesFromItem(this).isNotEmpty()

/** Номенклатура годится для подсчёта по ШК: весовая маска или единица «бр.» со штрихкодами */
fun ItemDTO.supportsBarcodeCountBroene(): Boolean {
    if (hasWeightBarcodeTemplate()) return true
    return measure?.trim() == "\u0431\u0440." && hasScannableBarcode()
}

fun parseRevisionTemplateBarcodeForItem(item: ItemDTO, scannedRaw: String): RevisionTemplateBarcodeMatch? {
    for (tpl in barcodeMaskTemplatesForItemInPriorityOrder(item)) {
        val parsed = parseRevisionTemplateBarcode(tpl, scannedRaw) ?: continue
        return RevisionTemplateBarcodeMatch(template = tpl, parsed = parsed)
    }
    return null
}

/** Кол-во из разобранной строки по шаблону; если кол-во не разобрано — 1.0. */
internal fun parseTemplateQuantityForItem(item: ItemDTO, scannedRaw: String): Double? {
    val hit = parseRevisionTemplateBarcodeForItem(item, scannedRaw) ?: return null
    val q = hit.parsed.quantity
    // Zero is returned as is; 1.0 is used only when the quantity is missing or negative.
    if (q != null && q >= 0.0) return q
    return 1.0
}

internal fun lotEndDateIsoForTemplateMatch(raw: String?): String? {
    val t = raw?.trim().orEmpty()
    // Only a leading "yyyy-MM-dd" shape is accepted. Anything after the tenth character, such as a
    // time part, is cut off, so two values compare as date-only strings.
    if (t.length >= 10 && t[4] == '-' && t[7] == '-') {
        return t.take(10)
    }
    return null
}

/** Совпадение для подстановки количества из ШК: только лот и (если задан) дата окончания годности. */
fun storeLotStrictlyMatchesTemplateScan(
    lot: StoreDTO,
    parsedLot: String,
    parsedExpiryIso: String?,
): Boolean {
    if (!(lot.lot?.trim().orEmpty()).equals(parsedLot.trim(), ignoreCase = true)) return false
    val expectIso = lotEndDateIsoForTemplateMatch(parsedExpiryIso)
    // When the scan carries no expiry, only the lot text is compared, case-insensitively.
    if (expectIso != null) {
        val lotEnd = lotEndDateIsoForTemplateMatch(lot.endDate)
        if (lotEnd != expectIso) return false
    }
    return true
}

/** Все лоты остатка, подходящие под разобранный по маске лот/срок (может быть несколько). */
internal fun findStoreLotsMatchingTemplateScan(
    lots: List<StoreDTO>,
    parsedLot: String?,
    parsedExpiryIso: String?,
): List<StoreDTO> {
    // A blank parsed lot never matches any stock lot, so the result is empty rather than every
    // lot.
    val lot = parsedLot?.trim()?.takeIf { it.isNotEmpty() } ?: return emptyList()
    return lots.filter { storeLotStrictlyMatchesTemplateScan(it, lot, parsedExpiryIso) }
}

internal fun findStoreLotStrictTemplateMatch(
    lots: List<StoreDTO>,
    parsedLot: String?,
    parsedExpiryIso: String?,
): StoreDTO? =
    findStoreLotsMatchingTemplateScan(lots, parsedLot, parsedExpiryIso).firstOrNull()

/** Доступно для вставки количества из ШК: остаток по лоту минус уже занятое в документе для этого лота. */
internal fun availableQtyForStoreLot(lot: StoreDTO, usedInDocument: Double = 0.0): Double =
    ((lot.quantity ?: 0.0).coerceAtLeast(0.0) - usedInDocument.coerceAtLeast(0.0)).coerceAtLeast(0.0)

/** Кол-во из ШК ограничено остатком по лоту (без вставки, если нет доступного остатка). */
internal fun templateScanQtyCoercedToAvailable(barcodeQty: Double, available: Double): Double? {
    // Null means nothing should be inserted; that is distinct from a zero quantity.
    if (barcodeQty <= 0.0 || available <= 0.0) return null
    return barcodeQty.coerceAtMost(available)
}

private fun isMicroinvestMaskFormatChar(ch: Char): Boolean =
    ch == '.' || ch == '-' || ch == ' ' || ch == ':'

/**
 * Длина скана, ожидаемая по маске: число символов шаблона без форматирующих литер `. - : `.
 */
internal fun microinvestMaskScanLength(templateRaw: String): Int {
    val t = templateRaw.trim().lowercase(Locale.ROOT)
    // For example, mask "ww.ww" expects a 4-character scan, because `.` occupies no position.
    return t.count { !isMicroinvestMaskFormatChar(it) }
}

/**
 * Разбор скана по маске из полей ШК (barcode/barcode2/barcode3); длина скана должна совпасть
 * с [microinvestMaskScanLength].
 */
internal fun parseRevisionTemplateBarcode(templateRaw: String, scannedRaw: String): RevisionParsedTemplateBarcode? {
    // The mask is lowercased so that letters in it match scanned letters case-insensitively. The
    // length check runs on the raw mask, which gives the same count because trimming and
    // lowercasing change neither the count nor which characters are format characters.
    val template = templateRaw.trim().lowercase(Locale.ROOT)
    val scanned = normalizeBarcodeScanInput(scannedRaw)
    if (template.isEmpty() || scanned.isEmpty()) return null
    // Length is compared before parsing, so masks of another length are rejected cheaply.
    if (microinvestMaskScanLength(templateRaw) != scanned.length) return null
    return parseRevisionTemplateBarcodeStrict(template, scanned)
}

/**
 * Номенклатура, подходящая под скан, через индекс [BarcodeCatalogIndex].
 */
internal fun findItemsMatchingTemplateScan(items: List<ItemDTO>, scannedRaw: String): List<ItemTemplateBarcodeMatch> {
    if (items.isEmpty()) return emptyList()
    return BarcodeCatalogIndex.forItems(items).findTemplateMatches(scannedRaw)
}

private fun parseRevisionTemplateBarcodeStrict(template: String, scanned: String): RevisionParsedTemplateBarcode? {
    var pos = 0
    fun read2Digits(): String? {
        if (pos + 2 > scanned.length) return null
        val s = scanned.substring(pos, pos + 2)
        if (!s.all { it.isDigit() }) return null
        pos += 2
        return s
    }

    val qtyBuilder = StringBuilder()
    val lotBuilder = StringBuilder()
    var seenDot = false
    var fracDigits = 0
    var ti = 0
    var yy: String? = null
    var mm: String? = null
    var dd: String? = null
    while (ti < template.length) {
        // This guard keeps `pos` within the string. Each branch also checks `pos` before it reads.
        if (pos > scanned.length) return null
        when {
            // Two-letter date tokens are tested before the single-character `when`. This way
            // "ey"/"em"/"ed" each consume two digits, while a lone `e` still falls through and is
            // matched as a literal.
            template.startsWith("ey", ti) -> {
                yy = read2Digits() ?: return null
                ti += 2
            }
            template.startsWith("em", ti) -> {
                mm = read2Digits() ?: return null
                ti += 2
            }
            template.startsWith("ed", ti) -> {
                dd = read2Digits() ?: return null
                ti += 2
            }
            else -> {
                when (val tc = template[ti]) {
                    'c' -> {
                        // `c` accepts any one character and does not record it.
                        if (pos >= scanned.length) return null
                        pos++
                    }
                    'w' -> {
                        if (pos >= scanned.length || !scanned[pos].isDigit()) return null
                        qtyBuilder.append(scanned[pos])
                        if (seenDot) fracDigits += 1
                        pos++
                    }
                    'l' -> {
                        if (pos >= scanned.length) return null
                        lotBuilder.append(scanned[pos])
                        pos++
                    }
                    ' ', '-', '.', ':' -> {
                        // Разделители форматирования: позиции в скане не занимают.
                    }
                    else -> {
                        if (pos >= scanned.length) return null
                        val sc = scanned[pos]
                        if (sc.lowercaseChar() != tc) return null
                        pos++
                    }
                }
                // The flag is set only after the `.` itself has been handled. Only `w` digits that
                // come later in the mask count as fractional.
                if (template[ti] == '.') seenDot = true
                ti++
            }
        }
    }
    // Every scanned character must be consumed by the mask. Leftover characters reject the match
    // even though the lengths were checked earlier.
    if (pos != scanned.length) return null

    val qtyStr = qtyBuilder.toString().takeIf { it.isNotBlank() }
    val quantity = qtyStr?.toLongOrNull()?.let { w ->
        if (seenDot && fracDigits > 0) w / 10.0.pow(fracDigits) else w.toDouble()
    }

    val expiryIso = when {
        yy != null && mm != null && dd != null -> {
            // Two-digit years are always placed in the 2000s, so "ey" = 07 becomes year 2007.
            val year = yy.toIntOrNull()?.plus(2000) ?: return null
            val month = mm.toIntOrNull() ?: return null
            val day = dd.toIntOrNull() ?: return null
            // An impossible calendar date, such as month 13, leaves expiryIso null. The scan still
            // counts as a match and keeps its quantity and lot.
            runCatching { LocalDate.of(year, month, day).toString() }.getOrNull()
        }
        else -> null
    }

    val lotRaw = lotBuilder.toString().takeIf { it.isNotBlank() }
    return RevisionParsedTemplateBarcode(
        quantity = quantity,
        lot = lotRaw,
        expiryIso = expiryIso,
    )
}

internal fun parseBarcodeCountQuantityForItem(item: ItemDTO, scannedRaw: String): Double? {
    val norm = normalizeBarcodeScanInput(scannedRaw)
    if (norm.isEmpty()) return null
    val templateHit = parseRevisionTemplateBarcodeForItem(item, scannedRaw)
    val fromTemplate = templateHit?.parsed?.quantity
    // A quantity parsed from a mask takes precedence. A scan that exactly equals one of the field
    // entries counts as one piece.
    if (fromTemplate != null && fromTemplate >= 0.0) return fromTemplate
    if (barcodeMaskTemplatesFromItem(item).any { it.equals(norm, ignoreCase = true) }) return 1.0
    return null
}

internal fun parseWeightQuantityForItem(item: ItemDTO, scannedRaw: String): Double? {
    if (normalizeBarcodeScanInput(scannedRaw).isEmpty()) return null
    for (tpl in barcodeMaskTemplatesForItemInPriorityOrder(item)) {
        // Only masks containing `w` can give a weight, so the others are skipped before parsing.
        if (!tpl.lowercase(Locale.ROOT).contains('w')) continue
        val parsed = parseRevisionTemplateBarcode(tpl, scannedRaw) ?: continue
        val q = parsed.quantity
        if (q != null && q >= 0.0) return q
    }
    return null
}

/**
 * [code] (как есть или после нормализации) совпадает с одной из записей полей ШК без учёта регистра.
 * При пустом [code] — false.
 */
fun itemHasExactBarcodeEntry(item: ItemDTO, code: String): Boolean {
    if (code.isEmpty()) return false
    val norm = normalizeBarcodeScanInput(code)
    return listOf(item.barcode, item.barcode2, item.barcode3).any { raw ->
        val block = raw?.trim().orEmpty()
        if (block.isEmpty()) return@any false
        splitBarcodeFieldEntries(block).any { segment ->
            segment.equals(code, ignoreCase = true) || segment.equals(norm, ignoreCase = true)
        }
    }
}
