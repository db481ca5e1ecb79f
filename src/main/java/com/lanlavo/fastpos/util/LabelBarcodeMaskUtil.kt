/*
 * Builds label barcodes for items from their barcode mask templates. The mask helpers reduce a
 * template to its set of placeholder letters, and the item-level functions use those sets to
 * choose which of the item's templates applies. The mask builder then walks the chosen template
 * and substitutes quantity, lot, date, serial and location values. generatedLabelBarcodeForItem
 * chooses between a lot mask, a weight mask and the item's stored barcode, in that order.
 */
package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.ui.screens.barcodeMaskHasLotMetaPlaceholder
import com.lanlavo.fastpos.ui.screens.barcodeMaskHasLotPlaceholder
import com.lanlavo.fastpos.ui.screens.barcodeMaskHasQuantityPlaceholder
import com.lanlavo.fastpos.ui.screens.barcodeMaskTemplatesFromItem
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * These characters are dropped from the built barcode; any other non-placeholder character is
 * copied literally.
 */
private fun isMaskFormatChar(ch: Char): Boolean = ch == '.' || ch == '-' || ch == ' ' || ch == ':'

/** Множина літер-плейсхолдерів маски; для двосимвольних дат (ey, em, ed, py, pm, pd) береться лише перша літера. */
fun maskMicroinvestPlaceholderLetters(templateRaw: String): Set<Char> {
    // Lowercasing lets upper-case placeholders count too, e.g. "22WWWWWC" gives {w, c}.
    val t = templateRaw.trim().lowercase()
    val out = LinkedHashSet<Char>()
    var i = 0
    while (i < t.length) {
        when {
            // Two-letter date tokens are consumed whole, so "ed" adds only 'e' and its 'd' is not
            // read as a separate placeholder; "edemey" yields just {e}.
            t.startsWith("ey", i) || t.startsWith("em", i) || t.startsWith("ed", i) ||
                t.startsWith("py", i) || t.startsWith("pm", i) || t.startsWith("pd", i) -> {
                out.add(t[i])
                i += 2
            }
            // Digits and other non-letters are skipped, so a fixed prefix such as "22" adds
            // nothing.
            t[i].isLetter() -> {
                out.add(t[i])
                i++
            }
            else -> i++
        }
    }
    return out
}

fun barcodeMaskIsWeightOnly(templateRaw: String): Boolean {
    val letters = maskMicroinvestPlaceholderLetters(templateRaw)
    // True only when 'w' is present and nothing but 'w' or 'c' appears, e.g. "22wwwwwc".
    return 'w' in letters && letters.all { it == 'w' || it == 'c' }
}

/** Маска, де єдиний плейсхолдер — контрольна цифра `c` (без партії/ваги). */
fun barcodeMaskIsCheckDigitOnly(templateRaw: String): Boolean {
    val letters = maskMicroinvestPlaceholderLetters(templateRaw)
    // An empty set returns false, so a mask with no letters is not treated as check-digit-only.
    return letters.isNotEmpty() && letters.all { it == 'c' }
}

/**
 * An item qualifies when at least one template has a placeholder other than 'c'.
 */
fun itemEligibleForLotLabeling(item: ItemDTO): Boolean =
    barcodeMaskTemplatesFromItem(item).any { tpl ->
        maskMicroinvestPlaceholderLetters(tpl).any { it != 'c' }
    }

/** Перша маска товару лише з `w`/`c` (ваговий код). */
fun itemWeightOnlyBarcodeMask(item: ItemDTO): String? =
    barcodeMaskTemplatesFromItem(item).firstOrNull { barcodeMaskIsWeightOnly(it) }

fun itemLotLabelBarcodeMask(item: ItemDTO): String? {
    val templates = barcodeMaskTemplatesFromItem(item)
    // Preference order: the first template passing one of the imported checks, where a quantity
    // match counts only if the mask is not weight-only; otherwise the first template with any
    // non-'c' letter.
    return templates.firstOrNull { t ->
        barcodeMaskHasLotMetaPlaceholder(t) ||
            barcodeMaskHasLotPlaceholder(t) ||
            (barcodeMaskHasQuantityPlaceholder(t) && !barcodeMaskIsWeightOnly(t))
    } ?: templates.firstOrNull { t -> maskMicroinvestPlaceholderLetters(t).any { it != 'c' } }
}

/** Є непорожня маска для товарного коду, крім лише ваги/контрольної цифри. */
fun itemHasNonWeightOnlyLabelMask(item: ItemDTO): Boolean =
    barcodeMaskTemplatesFromItem(item).any { tpl ->
        !barcodeMaskIsWeightOnly(tpl) &&
            !barcodeMaskIsCheckDigitOnly(tpl) &&
            maskMicroinvestPlaceholderLetters(tpl).isNotEmpty()
    }

private fun parseIsoDate(s: String?): LocalDate? {
    val t = s?.trim().orEmpty()
    if (t.isEmpty()) return null
    // Only the first ten characters are parsed, so a value such as "2024-05-01T10:00" still yields
    // its date part; unparseable input gives null.
    return runCatching { LocalDate.parse(t.substring(0, t.length.coerceAtMost(10))) }.getOrNull()
}

private fun formatQtyForWeightMask(mask: String, quantity: Double): String {
    val tpl = mask.lowercase()
    // Weight digits before the first '.' are the integer part; the rest are fractional. For
    // "ww.www" and quantity 1.5: intPart 2, fraction 3, scaled 1500, padded to "01500".
    val intPart = if ('.' in tpl) tpl.substringBefore('.').count { it == 'w' } else tpl.count { it == 'w' }
    val fracPlaceholders = tpl.count { it == 'w' } - intPart
    // Negative quantities are clamped to zero.
    val scaled = (quantity * (10.0.pow(fracPlaceholders.coerceAtLeast(0)))).roundToInt().coerceAtLeast(0)
    return scaled.toString().padStart(intPart + fracPlaceholders, '0')
}

private fun takeLotChars(lot: String?, count: Int): String {
    // A blank or null lot becomes a single space, so the loop below always has a character to
    // repeat.
    val base = (lot?.trim().orEmpty()).ifEmpty { " " }
    return buildString {
        var i = 0
        // The lot is repeated cyclically to fill count, e.g. "AB" for 5 gives "ABABA".
        while (length < count) {
            append(base[i % base.length])
            i++
        }
    }
}

/**
 * Зборка штрихкоду з маски Microinvest; символи форматування маски (`.`, `-`, пробіл, `:`) пропускаються.
 * [em]/[ey] — місяць/рік з [LotLabelBarcodeInput.endDate].
 */
fun buildMicroinvestBarcodeFromMask(templateRaw: String, input: LotLabelBarcodeInput): String? {
    val raw = templateRaw.trim()
    if (raw.isEmpty()) return null
    val tpl = raw.lowercase()

    // Without a quantity placeholder qtyStr stays empty and each 'w' below becomes '0'.
    val qtyStr = if (barcodeMaskHasQuantityPlaceholder(raw)) {
        formatQtyForWeightMask(raw, input.quantity)
    } else {
        ""
    }

    // At least one lot character is prepared even when the mask has no 'l'.
    val lotNeed = tpl.count { it == 'l' }.coerceAtLeast(1)
    val lotStr = takeLotChars(input.lot, lotNeed)
    val endD = parseIsoDate(input.endDate)
    val prodD = parseIsoDate(input.productionDate)
    val serial = input.serialNo?.trim().orEmpty()
    val loc = input.location?.trim().orEmpty()

    val sb = StringBuilder()
    var qi = 0
    var li = 0
    var si = 0
    var oi = 0
    var i = 0
    // Each placeholder kind keeps its own index, so successive 's' characters take successive
    // serial characters, and a missing character becomes '0'.
    while (i < raw.length) {
        when {
            // Date tokens are checked before single letters; a missing or unparseable date prints
            // "00".
            tpl.startsWith("ey", i) -> {
                sb.append(endD?.format(DateTimeFormatter.ofPattern("yy")) ?: "00")
                i += 2
            }
            tpl.startsWith("em", i) -> {
                sb.append(endD?.format(DateTimeFormatter.ofPattern("MM")) ?: "00")
                i += 2
            }
            tpl.startsWith("ed", i) -> {
                sb.append(endD?.format(DateTimeFormatter.ofPattern("dd")) ?: "00")
                i += 2
            }
            tpl.startsWith("py", i) -> {
                sb.append(prodD?.format(DateTimeFormatter.ofPattern("yy")) ?: "00")
                i += 2
            }
            tpl.startsWith("pm", i) -> {
                sb.append(prodD?.format(DateTimeFormatter.ofPattern("MM")) ?: "00")
                i += 2
            }
            tpl.startsWith("pd", i) -> {
                sb.append(prodD?.format(DateTimeFormatter.ofPattern("dd")) ?: "00")
                i += 2
            }
            tpl[i] == 'w' -> {
                sb.append(qtyStr.getOrElse(qi) { '0' })
                qi++
                i++
            }
            tpl[i] == 'l' -> {
                sb.append(lotStr.getOrElse(li) { '0' })
                li++
                i++
            }
            tpl[i] == 'c' -> {
                sb.append('0')
                i++
            }
            // 's' and 'n' share the serial value and its index.
            tpl[i] == 's' || tpl[i] == 'n' -> {
                sb.append(serial.getOrElse(si) { '0' })
                si++
                i++
            }
            tpl[i] == 'o' -> {
                sb.append(loc.getOrElse(oi) { '0' })
                oi++
                i++
            }
            // The check uses the original case; unknown letters fall through and are copied
            // unchanged.
            isMaskFormatChar(raw[i]) -> {
                i++
            }
            else -> {
                sb.append(raw[i])
                i++
            }
        }
    }
    return sb.toString()
}

/** Перша маска товару з плейсхолдером кількості. */
fun itemQuantityBarcodeMask(item: ItemDTO): String? =
    barcodeMaskTemplatesFromItem(item).firstOrNull { barcodeMaskHasQuantityPlaceholder(it) }

fun generatedLabelBarcodeForItem(
    item: ItemDTO,
    quantity: Double,
    lotInput: LotLabelBarcodeInput? = null,
    preferWeightBarcode: Boolean = false,
): String {
    // Партія + маска лише `odc` (локація/сервіс/контроль): усе одно друкуємо партійний код, не просто `c`.
    if (lotInput != null) {
        // The lot mask takes priority whenever lot data is given; a null build (blank template)
        // becomes an empty string.
        itemLotLabelBarcodeMask(item)?.let { tpl ->
            return buildMicroinvestBarcodeFromMask(tpl, lotInput) ?: ""
        }
    }
    // With preferWeightBarcode, a weight-only mask is used first, then any quantity mask;
    // otherwise a weight-only mask is used only if the item has no other usable label mask.
    val weightTpl = when {
        preferWeightBarcode -> itemWeightOnlyBarcodeMask(item) ?: itemQuantityBarcodeMask(item)
        itemWeightOnlyBarcodeMask(item) != null && !itemHasNonWeightOnlyLabelMask(item) -> itemWeightOnlyBarcodeMask(item)
        else -> null
    }
    if (weightTpl != null) {
        // Only the quantity is passed, with every other argument null, so dates print "00".
        return buildMicroinvestBarcodeFromMask(
            weightTpl,
            LotLabelBarcodeInput(quantity, null, null, null, null, null),
        ) ?: ""
    }
    // With no applicable mask, the stored barcode is returned trimmed, or empty when null.
    return item.barcode?.trim() ?: ""
}
