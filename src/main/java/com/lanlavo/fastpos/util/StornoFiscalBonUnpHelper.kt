/*
 * Parses, normalizes and assembles the UNP used to storno a fiscal receipt, and converts the
 * original receipt's date between display and fiscal-device formats. prefillFromSource turns a
 * source receipt into form data by splitting its UNP and normalizing each part.
 * resolveOriginalUnpForDevice then picks the UNP to send: the stored one if present, otherwise one
 * rebuilt from the form fields. The object keeps no mutable state; the regex and formatters are
 * immutable and shared by all calls.
 */
package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.FiscalSourceReceiptDTO
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * УНП за сторно: фискална памет (8 знака) – оператор (4 знака) – **номер на продажбата** (7 цифри).
 */
object StornoFiscalBonUnpHelper {

    /** Подсказка при липса на връзка с ФУ. */
    const val FISCAL_MEMORY_NO_CONNECTION_HINT = "Няма връзка с ФУ"

    /**
     * Anchored, so surrounding text fails; for example "AB12CD34-0001-0000042" matches, but a sale
     * part of six digits or with letters does not.
     */
    private val UNP_PATTERN = Regex("^[0-9A-Za-z]{8}-[0-9A-Za-z]{4}-[0-9]{7}$")

    /**
     * Used both to render the prefilled date and as the first format tried when reading it back,
     * so a value shown unchanged always parses.
     */
    private val DISPLAY_DT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale("bg"))

    /** Формат на дата/час за фискалното устройство (`dd-MM-yy HH:mm:ss`). */
    private val FISCAL_DT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss", Locale.US)

    /**
     * Returns null for anything the pattern rejects. After a match the three pieces contain no
     * hyphens, so the split yields exactly three.
     */
    fun parseUnp(unp: String): UnpParts? {
        val trimmed = unp.trim()
        if (!UNP_PATTERN.matches(trimmed)) return null
        val parts = trimmed.split('-')
        if (parts.size != 3) return null
        return UnpParts(
            fiscalMemory = parts[0],
            operator = parts[1],
            saleNumber = parts[2],
        )
    }

    /**
     * isLetterOrDigit also keeps non-ASCII letters. Long input keeps the last 8 characters:
     * "xx-123456789" becomes "xx123456789", then "23456789". Short input is left-padded: "12ab"
     * becomes "000012AB".
     */
    fun normalizeFiscalMemory(raw: String): String {
        val digitsOnly = raw.trim().filter { it.isLetterOrDigit() }
        if (digitsOnly.length >= 8) return digitsOnly.takeLast(8).uppercase(Locale.US)
        if (digitsOnly.isEmpty()) return ""
        return digitsOnly.uppercase(Locale.US).padStart(8, '0')
    }

    fun normalizeOperator(raw: String?, fallbackUserId: Int = 0): String =
        FiscalUnpAllocator.formatUserCode(raw, fallbackUserId)

    /**
     * Any non-digit is dropped before trimming to the last 7: "No. 12" gives "0000012",
     * "123456789" gives "3456789". No digits give "", which callers treat as missing.
     */
    fun normalizeSaleNumber(raw: String): String {
        val digits = raw.filter(Char::isDigit)
        if (digits.isEmpty()) return ""
        return digits.takeLast(7).padStart(7, '0')
    }

    /**
     * УНП за проверка, съставен от номера на устройството, оператора и номера на продажбата;
     * празен низ, ако някое от полетата липсва.
     */
    fun buildVerificationUnp(
        deviceNumber: String,
        operatorNumber: String,
        saleNumber: String,
    ): String {
        // Unlike normalizeFiscalMemory, the device number is neither padded nor cut to 8 here.
        val machine = deviceNumber.trim().filter(Char::isLetterOrDigit)
        val operator = normalizeOperator(operatorNumber)
        val sale = normalizeSaleNumber(saleNumber)
        if (machine.isEmpty() || operator.isEmpty() || sale.isEmpty()) return ""
        // sale has at most 7 digits here, so it always fits in a Long and the 0 fallback is not
        // reached. Fields that make no valid UNP (letters outside ASCII) give none, as a missing one.
        return runCatching { FiscalUnpAllocator.buildUnp(machine, operator, sale.toLongOrNull() ?: 0L) }.getOrDefault("")
    }


    /**
     * Leading zeros are stripped but an all-zero value keeps one digit: "000" gives "0". Input
     * without digits throws.
     */
    fun normalizeGlobalReceiptNumber(raw: String): String {
        val t = raw.trim().filter(Char::isDigit)
        if (t.isEmpty()) {
            throw IllegalArgumentException("Липсва номер на касовата бележка.")
        }
        return t.trimStart('0').ifEmpty { "0" }
    }

    /**
     * Tries "yyyy-MM-dd HH:mm:ss" (with a T separator accepted), then ISO local date-time. If
     * neither parses, the trimmed input is returned unchanged rather than failing.
     */
    fun formatReceiptDateForDisplay(raw: String?): String {
        val t = raw?.trim().orEmpty()
        if (t.isEmpty()) return ""
        return runCatching {
            LocalDateTime.parse(
                t.replace('T', ' ').take(19),
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            ).format(DISPLAY_DT)
        }.getOrElse {
            runCatching {
                LocalDateTime.parse(t.take(19), DateTimeFormatter.ISO_LOCAL_DATE_TIME).format(DISPLAY_DT)
            }.getOrElse { t }
        }
    }

    /**
     * Дата и час на оригиналната бележка във формат `dd-MM-yy HH:mm:ss`
     * (с добавка ` DST` при лятно часово време).
     */
    fun toFiscalDeviceDateTime(display: String): String =
        toFiscalDeviceDateTimeOrThrow(display)

    /**
     * Accepts three formats in order: display, SQL-style, and the device format itself. A value
     * already in device format therefore passes through. Display input has no seconds, so they
     * come out as 00.
     */
    fun toFiscalDeviceDateTimeOrThrow(display: String): String {
        val trimmed = display.trim()
        if (trimmed.isEmpty()) {
            throw IllegalArgumentException("Липсва дата и час на оригиналната касова бележка.")
        }
        val parsed = runCatching { LocalDateTime.parse(trimmed, DISPLAY_DT) }
            .getOrElse {
                runCatching {
                    LocalDateTime.parse(
                        trimmed.replace('T', ' ').take(19),
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
                    )
                }.getOrElse {
                    runCatching { LocalDateTime.parse(trimmed, FISCAL_DT) }.getOrNull()
                } ?: throw IllegalArgumentException(
                    "Невалидна дата/час за фискално устройство: $trimmed (очаква се ДД.ММ.ГГГГ ЧЧ:ММ).",
                )
            }
        val base = parsed.format(FISCAL_DT)
        // The suffix depends on the Europe/Sofia offset at that local time, so summer receipts end
        // in " DST".
        return if (isDaylightSavingTime(parsed)) "$base DST" else base
    }

    private fun isDaylightSavingTime(dateTime: LocalDateTime): Boolean {
        val tz = ZoneId.of("Europe/Sofia")
        return tz.rules.isDaylightSavings(dateTime.atZone(tz).toInstant())
    }

    /** Записаният УНП, ако има такъв; иначе УНП, съставен от полетата на формата. */
    fun resolveOriginalUnpForDevice(form: StornoFiscalBonFormData): String {
        // A stored UNP takes priority and must match the strict pattern; it is never normalized.
        val stored = form.storedUnp.trim()
        if (stored.isNotEmpty()) {
            if (!UNP_PATTERN.matches(stored)) {
                throw IllegalArgumentException("Невалиден УНП от ECR: $stored")
            }
            return stored
        }
        val fromFields = form.verificationUnp()
        if (fromFields.isBlank()) {
            throw IllegalArgumentException(
                "Попълнете номер на ФУ, оператор и продажба за УНП.",
            )
        }
        return fromFields
    }

    /** Точно съвпадение или еквивалентни полета (фискална памет + продажба). */
    fun unpMatchesForStorno(storedUnp: String, verificationUnp: String): Boolean {
        // The fallback ignores the operator part. Two UNPs with equal fiscal memory and sale
        // number but different operators still match.
        if (storedUnp.trim().equals(verificationUnp.trim(), ignoreCase = true)) return true
        val a = parseUnp(storedUnp) ?: return false
        val b = parseUnp(verificationUnp) ?: return false
        return a.fiscalMemory.equals(b.fiscalMemory, ignoreCase = true) &&
            a.saleNumber == b.saleNumber
    }

    /**
     * The machine number falls back from the device serial to the UNP's fiscal-memory part to the
     * ECR id. The operator comes from the UNP, else from the sale user code. The sale number is
     * empty when the source UNP does not parse.
     */
    fun prefillFromSource(
        source: FiscalSourceReceiptDTO,
        saleUserCode: String?,
        deviceSerial: String?,
        deviceFiscalMemory: String?,
    ): StornoFiscalBonFormData {
        val unpParts = parseUnp(source.unp)
        val fiscalMemory = deviceFiscalMemory?.let { normalizeFiscalMemory(it) }.orEmpty()
        val machineNum = deviceSerial?.trim()?.takeIf { it.isNotBlank() }
            ?: unpParts?.fiscalMemory?.takeIf { it.isNotBlank() }
            ?: source.ecrId.trim()
        val operatorNum = normalizeOperator(
            unpParts?.operator ?: saleUserCode?.trim()?.takeIf { it.isNotEmpty() },
        )
        val saleNum = normalizeSaleNumber(unpParts?.saleNumber.orEmpty())
        // Receipt ids of zero or below leave the field empty, so normalizeGlobalReceiptNumber
        // never throws here.
        val globalNum = source.receiptId.takeIf { it > 0L }?.let {
            normalizeGlobalReceiptNumber(it.toString())
        }.orEmpty()
        return StornoFiscalBonFormData(
            fiscalMemoryNumber = fiscalMemory,
            fiscalDeviceNumber = machineNum,
            operatorNumber = operatorNum,
            saleNumber = saleNum,
            receiptNumber = globalNum,
            reason = StornoFiscalBonReason.RETURN,
            receiptDateTime = formatReceiptDateForDisplay(source.receiptDate),
            storedUnp = source.unp.trim(),
        )
    }

    /**
     * Holds the raw substrings exactly as matched, without padding or case changes.
     */
    data class UnpParts(
        val fiscalMemory: String,
        val operator: String,
        val saleNumber: String,
    )
}
