/*
 * Turns stored printer settings into a normalized protocol id and code page id, and turns text
 * into bytes for a thermal ESC/POS printer. Raw strings from storage or older profiles go through
 * normalizeProtocol and normalizeCodePage, which map aliases onto the constants here and fall back
 * to AUTO or CP1251_DATECS on anything unknown. The codePages table links each code page id to its
 * ESC t number and calibration letter, and encode picks the matching charset for that id. The
 * label helpers, the ESC t lookup and the calibration printout all normalize their input first, so
 * they accept raw or stale values.
 */
package com.lanlavo.fiscal

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/** ESC/POS протокол и кодировка на текста за термопринтер. */
object ThermalEscPosProfile {

    /**
     * AUTO is not listed in protocols, so the UI offers only Datecs and RAW; protocolForUi and
     * protocolLabelBg show AUTO as Datecs.
     */
    const val PROTOCOL_AUTO = "AUTO"
    const val PROTOCOL_DATECS = "DATECS"
    const val PROTOCOL_RAW = "RAW"

    /** Код страница по подразбиране — CP1251 → ESC t=17. */
    const val CP_1251_DATECS = "CP1251_DATECS"
    const val CP_1251_RONGTA = "CP1251_RONGTA"
    const val CP_866 = "CP866"
    const val CP_MIK = "MIK"
    const val CP_855 = "CP855"

    /** Свободен ESC t=N (произволен номер). */
    const val CUSTOM_T_PREFIX = "T_"

    /**
     * AUTO equals PROTOCOL_AUTO, and RONGTA is a legacy profile value that normalizeProtocol maps
     * to PROTOCOL_RAW.
     */
    const val AUTO = PROTOCOL_AUTO
    const val RONGTA = "RONGTA"

    /**
     * escT is the number sent after ESC t, and calibrateMark is the letter printed beside this
     * page's sample in the calibration printout and matched again by codePageByCalibrateMark.
     */
    data class CodePageOption(
        val id: String,
        val labelBg: String,
        val escT: Int,
        val calibrateMark: String,
    )

    data class ProtocolOption(
        val id: String,
        val labelBg: String,
    )

    data class PaperOption(
        val mm: Int,
        val labelBg: String,
    )

    val protocols: List<ProtocolOption> = listOf(
        ProtocolOption(PROTOCOL_DATECS, "Datecs"),
        ProtocolOption(PROTOCOL_RAW, "RAW ESC/POS"),
    )

    /**
     * Order matters: normalizeCodePage takes the first entry with a matching escT, and the first
     * entry supplies the fallback label in codePageLabelBg.
     */
    val codePages: List<CodePageOption> = listOf(
        CodePageOption(CP_1251_DATECS, "CP1251 · t=17 (Datecs)", 17, "A"),
        CodePageOption(CP_1251_RONGTA, "CP1251 · t=6", 6, "B"),
        CodePageOption(CP_866, "CP866 · t=7", 7, "C"),
        CodePageOption(CP_MIK, "MIK · t=8 (BG)", 8, "D"),
        CodePageOption(CP_855, "CP855 · t=28", 28, "E"),
    )

    val paperWidths: List<PaperOption> = listOf(
        PaperOption(57, "57 mm"),
        PaperOption(79, "79 mm"),
    )

    /**
     * Clamps to the byte range, so customEscTId(300) gives T_255 and -1 gives T_0.
     */
    fun customEscTId(escT: Int): String =
        "$CUSTOM_T_PREFIX${escT.coerceIn(0, 255)}"

    fun isCustomEscT(codePageId: String?): Boolean =
        normalizeCodePage(codePageId).startsWith(CUSTOM_T_PREFIX)

    /**
     * Unknown, blank or null input falls back to AUTO, so callers only ever get one of the three
     * protocol constants.
     */
    fun normalizeProtocol(raw: String?): String =
        when (raw?.trim()?.uppercase()) {
            PROTOCOL_AUTO -> PROTOCOL_AUTO
            PROTOCOL_DATECS -> PROTOCOL_DATECS
            "DPP" -> PROTOCOL_DATECS
            "DATECS_FORCE" -> PROTOCOL_DATECS
            PROTOCOL_RAW -> PROTOCOL_RAW
            "RPP" -> PROTOCOL_RAW
            "RPP02N" -> PROTOCOL_RAW
            "RONGTA" -> PROTOCOL_RAW
            "MOBILE_RONGTA" -> PROTOCOL_RAW
            else -> PROTOCOL_AUTO
        }

    fun normalizeCodePage(raw: String?): String {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return CP_1251_DATECS
        val value = trimmed.uppercase()
        // A parsed ESC t number wins over names: ESC T=7 parses to 7 and maps to CP866, while T_40
        // has no table entry and stays T_40.
        val parsedT = parseEscTNumber(value)
        if (parsedT != null) {
            return codePages.firstOrNull { it.escT == parsedT }?.id
                ?: customEscTId(parsedT)
        }
        // Names are checked only when no number was parsed; CP1251_6 reaches here and gives
        // CP1251_RONGTA, and anything unknown, including an out-of-range 999, falls back to
        // CP1251_DATECS.
        return when (value) {
            CP_1251_DATECS, "CP1251_17" -> CP_1251_DATECS
            CP_1251_RONGTA, "CP1251_6", "WCP1251_6" -> CP_1251_RONGTA
            CP_866, "CP866_7", "IBM866" -> CP_866
            CP_MIK, "MIK8", "MIK_8" -> CP_MIK
            CP_855, "CP855_28" -> CP_855
            else -> CP_1251_DATECS
        }
    }

    /**
     * Accepts a plain number in 0..255 or one behind a T_, ESC_T, ESC T= or T= prefix; the
     * prefixes match only because the input is trimmed and uppercased first.
     */
    fun parseEscTNumber(raw: String?): Int? {
        val value = raw?.trim()?.uppercase().orEmpty()
        if (value.isEmpty()) return null
        value.toIntOrNull()?.let { num ->
            if (num in 0..255) return num
        }
        // The group allows up to three digits, so T_300 still matches and is then rejected by the
        // range check below.
        val match = Regex(
            "^(?:T_|ESC_T_?|ESC\\s*T\\s*=?\\s*|T\\s*=\\s*)(\\d{1,3})$",
        ).find(value)
        val num = match?.groupValues?.getOrNull(1)?.toIntOrNull() ?: return null
        return num.takeIf { it in 0..255 }
    }

    /**
     * Без protocol/code_page — двойката идва от стария профил.
     * Липсващо поле се допълва от нея, наличното се нормализира.
     */
    fun resolveFromStored(
        escPosProfile: String?,
        escPosProtocol: String?,
        escPosCodePage: String?,
    ): Pair<String, String> {
        // Blank strings count as missing, the same as null.
        val protocolRaw = escPosProtocol?.trim().orEmpty()
        val codePageRaw = escPosCodePage?.trim().orEmpty()
        if (protocolRaw.isEmpty() && codePageRaw.isEmpty()) {
            return legacyPairFromProfile(escPosProfile)
        }
        // Each missing field is filled separately from the legacy profile, so a stored protocol
        // with no code page keeps its protocol but takes the profile's code page.
        val protocol = if (protocolRaw.isEmpty()) {
            legacyPairFromProfile(escPosProfile).first
        } else {
            normalizeProtocol(escPosProtocol)
        }
        val codePage = if (codePageRaw.isEmpty()) {
            legacyPairFromProfile(escPosProfile).second
        } else {
            normalizeCodePage(escPosCodePage)
        }
        return protocol to codePage
    }

    /**
     * Rongta-style profile names give RAW with the t=6 page; every other value, null included,
     * gives AUTO with the t=17 page.
     */
    private fun legacyPairFromProfile(escPosProfile: String?): Pair<String, String> =
        when (escPosProfile?.trim()?.uppercase()) {
            "RPP", "RPP02N", "RONGTA", "MOBILE_RONGTA" -> PROTOCOL_RAW to CP_1251_RONGTA
            else -> PROTOCOL_AUTO to CP_1251_DATECS
        }

    /**
     * Both go through normalizeProtocol, so aliases such as RPP or DPP count too, and AUTO makes
     * both false.
     */
    fun forceRawEscPos(protocol: String): Boolean =
        normalizeProtocol(protocol) == PROTOCOL_RAW

    fun forceDatecsProtocol(protocol: String): Boolean =
        normalizeProtocol(protocol) == PROTOCOL_DATECS

    /** UI: AUTO → Datecs (по подразбиране). */
    fun protocolForUi(protocol: String?): String =
        if (normalizeProtocol(protocol) == PROTOCOL_RAW) PROTOCOL_RAW else PROTOCOL_DATECS

    /**
     * Custom ids are read back from their suffix, and 17 is the fallback; for example T_300
     * normalizes to CP1251_DATECS and so yields 17.
     */
    fun escTCodePage(codePageId: String): Int {
        val id = normalizeCodePage(codePageId)
        if (id.startsWith(CUSTOM_T_PREFIX)) {
            return id.removePrefix(CUSTOM_T_PREFIX).toIntOrNull()?.coerceIn(0, 255) ?: 17
        }
        return codePages.firstOrNull { it.id == id }?.escT ?: 17
    }

    /**
     * AUTO needs its own label because it has no entry in protocols.
     */
    fun protocolLabelBg(protocol: String): String {
        val id = normalizeProtocol(protocol)
        if (id == PROTOCOL_AUTO) return "Datecs (авто проба)"
        return protocols.firstOrNull { it.id == id }?.labelBg ?: protocols.first().labelBg
    }

    /**
     * Custom ids are labelled with their number and CP1251, in line with encode, which writes
     * windows-1251 bytes for any id outside the named pages.
     */
    fun codePageLabelBg(codePageId: String): String {
        val id = normalizeCodePage(codePageId)
        if (id.startsWith(CUSTOM_T_PREFIX)) {
            val n = escTCodePage(id)
            return "Свободен · t=$n (CP1251)"
        }
        return codePages.firstOrNull { it.id == id }?.labelBg ?: codePages.first().labelBg
    }

    fun protocolLabelCompact(protocol: String?): String =
        if (protocolForUi(protocol) == PROTOCOL_RAW) "RAW" else "Datecs"

    fun codePageLabelCompact(codePageId: String?): String =
        "t=${escTCodePage(codePageId ?: CP_1251_DATECS)}"

    fun paperLabelCompact(mm: Int): String = "${normalizePaperMm(mm)}"

    fun codePageByCalibrateMark(mark: String): CodePageOption? =
        codePages.firstOrNull { it.calibrateMark == mark.trim().uppercase() }

    /** Тестова разпечатка: за всяка код страница буква за калибриране и кирилица. */
    fun buildCodePageCalibrationPayload(): ByteArray {
        // Starts with ESC @, then for each table entry switches pages with ESC t and prints its
        // letter, its label and both Cyrillic alphabets encoded for that page, so the user can
        // pick the readable letter.
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40))
        out.write("Cyrillic code page test\r\n".toByteArray(Charsets.US_ASCII))
        out.write("Pick the letter with readable BG text.\r\n".toByteArray(Charsets.US_ASCII))
        out.write("---\r\n".toByteArray(Charsets.US_ASCII))
        codePages.forEach { cp ->
            out.write(byteArrayOf(0x1B, 0x74, cp.escT.coerceIn(0, 255).toByte()))
            val line1 = "[${cp.calibrateMark}] ${cp.labelBg}"
            val line2 = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЬЮЯ"
            val line3 = "абвгдежзийклмнопрстуфхцчшщъьюя"
            out.write(encode("$line1\r\n", cp.id))
            out.write(encode("$line2\r\n", cp.id))
            out.write(encode("$line3\r\n", cp.id))
            out.write("---\r\n".toByteArray(Charsets.US_ASCII))
        }
        // ESC d 4 feeds four lines, then a single line feed ends the payload.
        out.write(byteArrayOf(0x1B, 0x64, 0x04))
        out.write(0x0A)
        return out.toByteArray()
    }

    /**
     * Only 57 is kept; any other width, such as 80 or 0, becomes 79.
     */
    fun normalizePaperMm(mm: Int): Int =
        when (mm) {
            57 -> 57
            else -> 79
        }

    /**
     * Short aliases that delegate to the protocol helpers.
     */
    fun normalize(raw: String?) = normalizeProtocol(raw)

    fun labelBg(profile: String): String = protocolLabelBg(profile)

    /**
     * Reads only the legacy profile: a Rongta-style profile returns 6 directly, and any other
     * profile returns the number of its code page, which is 17.
     */
    fun escTCodePageFromProfile(profile: String): Int {
        val (protocol, codePage) = resolveFromStored(profile, null, null)
        return if (normalizeProtocol(protocol) == PROTOCOL_RAW) {
            6
        } else {
            escTCodePage(codePage)
        }
    }

    /** Кодиране на текста за избраната код страница. */
    fun encode(text: String, codePageId: String): ByteArray {
        // The id is normalized first, so an alias or a raw ESC t number picks the same charset as
        // its table entry.
        val id = normalizeCodePage(codePageId)
        return when (id) {
            CP_866 -> text.toByteArray(charsetOrCp1251("CP866"))
            CP_855 -> text.toByteArray(charsetOrCp1251("CP855"))
            CP_MIK -> encodeMik(text)
            CP_1251_DATECS, CP_1251_RONGTA -> text.toByteArray(charset("windows-1251"))
            else -> text.toByteArray(charset("windows-1251"))
        }
    }

    /**
     * If the runtime has no charset by that name, encoding falls back to windows-1251 rather than
     * throwing.
     */
    private fun charsetOrCp1251(name: String): Charset =
        runCatching { Charset.forName(name) }.getOrElse { charset("windows-1251") }

    /**
     * Writes one byte per char, so the output length always equals text.length.
     */
    private fun encodeMik(text: String): ByteArray {
        val out = ByteArray(text.length)
        for (i in text.indices) {
            val c = text[i].code
            val b = when {
                // Printable ASCII plus tab, LF and CR pass through unchanged; any other char,
                // including each half of a surrogate pair, becomes a question mark.
                c in 32..126 || c == 10 || c == 13 || c == 9 -> c.toByte()
                // The 64 code points U+0410..U+044F map in order onto 0x80..0xBF, for example
                // U+0410 to 0x80 and U+044F to 0xBF.
                c in 0x0410..0x044F -> (c - 0x0410 + 0x80).toByte()
                c == 0x0401 -> 0xF0.toByte()
                c == 0x0451 -> 0xF1.toByte()
                else -> '?'.code.toByte()
            }
            out[i] = b
        }
        return out
    }
}
