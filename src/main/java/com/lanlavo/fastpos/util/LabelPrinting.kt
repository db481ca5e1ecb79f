/*
 * Builds raw label-printer jobs in TSPL or EPL and sends them over Bluetooth or LAN. Label
 * templates are text files named Label-N.tspl or Label-N.epl. They are seeded from the built-in
 * list, and preferences track the built-in revision and the display names stored as JSON. A print
 * resolves the first saved label printer, loads the template in that printer's language and parses
 * its CODEPAGE and EPLCHARSET directives. It then fills the placeholders once per order row from
 * rowValues, encodes the text in the template's code page, and hands the bytes to
 * SettingsDiagnostics.sendRawPrinterData. The readers call ensureDefaultTemplates themselves, so
 * callers need no setup step first.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.GoodsGroupDTO
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import java.io.File
import java.nio.charset.Charset
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Етикетен печат — централна логика за матрицата Transport × Language.
 *
 * ### Матрица
 * - **Language (езиков слой):** TSPL или EPL.
 * - **Transport (канал):** Bluetooth или LAN.
 * - **Типове в настройките:** LABEL_BT, LABEL_LAN, LABEL_BT_EPL, LABEL_LAN_EPL.
 *
 * ### Файлове
 * `getExternalFilesDir(null)/label_templates/Label-N.tspl` и `Label-N.epl`.
 */
object LabelPrinting {

    // ── Печатни типове (настройки „Принтери“) ────────────────────────────────

    const val TYPE_LABEL_BT = "LABEL_BT"
    /**
     * These strings are the "type" values stored in the saved-printers JSON. The four label types
     * are told apart from other printer types only by exact, case-sensitive equality.
     */
    const val TYPE_LABEL_LAN = "LABEL_LAN"
    const val TYPE_LABEL_BT_EPL = "LABEL_BT_EPL"
    const val TYPE_LABEL_LAN_EPL = "LABEL_LAN_EPL"

    /**
     * Plain "BLUETOOTH" or "LAN" entries, and any differently cased spelling, return false.
     * resolveLabelPrinter and testLabelPrinter use this check to skip printers that are not label
     * printers.
     */
    fun isLabelPrinterType(type: String): Boolean =
        type == TYPE_LABEL_BT || type == TYPE_LABEL_LAN ||
            type == TYPE_LABEL_BT_EPL || type == TYPE_LABEL_LAN_EPL

    /**
     * Any type that is not one of the two EPL constants maps to TSPL, including types that are not
     * label types at all. Callers that need to tell these apart check isLabelPrinterType first.
     */
    fun languageFromPrinterType(type: String): LabelLanguage = when (type) {
        TYPE_LABEL_BT_EPL, TYPE_LABEL_LAN_EPL -> LabelLanguage.EPL
        else -> LabelLanguage.TSPL
    }

    /**
     * This is the inverse of languageFromPrinterType plus the transport flag. For example, (true,
     * EPL) gives LABEL_BT_EPL and (false, TSPL) gives LABEL_LAN. Passing the result back through
     * languageFromPrinterType returns the same language.
     */
    fun storedTypeForLabel(isBluetooth: Boolean, language: LabelLanguage): String = when {
        language == LabelLanguage.EPL && isBluetooth -> TYPE_LABEL_BT_EPL
        language == LabelLanguage.EPL -> TYPE_LABEL_LAN_EPL
        isBluetooth -> TYPE_LABEL_BT
        else -> TYPE_LABEL_LAN
    }

    /**
     * Besides the four label types, this maps the plain "BLUETOOTH" and "LAN" types. Any other
     * string is returned unchanged, so an unknown type still shows as its raw value.
     */
    fun printerTypeDisplayLabel(type: String): String = when (type) {
        TYPE_LABEL_BT -> "Етикет TSPL BT"
        TYPE_LABEL_LAN -> "Етикет TSPL LAN"
        TYPE_LABEL_BT_EPL -> "Етикет EPL BT"
        TYPE_LABEL_LAN_EPL -> "Етикет EPL LAN"
        "BLUETOOTH" -> "BT"
        "LAN" -> "LAN"
        else -> type
    }

    // ── Модели ───────────────────────────────────────────────────────────────

    enum class LabelLanguage(val extension: String, val displayName: String) {
        /**
         * The extension names the template files. availableTemplates compares it, ignoring case,
         * with the extension captured by TEMPLATE_FILE_REGEX.
         */
        TSPL("tspl", "TSPL"),
        EPL("epl", "EPL"),
    }

    /**
     * transportType is not the stored type. resolveLabelPrinter reduces it to "BLUETOOTH" or
     * "LAN", which is the form sendRawPrinterData receives. address is never blank, because
     * resolveLabelPrinter skips entries with a blank address.
     */
    data class LabelPrinter(
        val transportType: String,
        val address: String,
        val name: String,
        val language: LabelLanguage,
    )

    /**
     * number ties a template to its files on disk, and id is always "label_" plus that number.
     * Templates built for numbers outside the built-in list carry empty default contents.
     */
    data class Template(
        val id: String,
        val number: Int,
        val displayName: String,
        val defaultTspl: String,
        val defaultEpl: String,
    ) {
        /**
         * For example, number 2 with EPL gives "Label-2.epl", which TEMPLATE_FILE_REGEX matches
         * with groups "2" and "epl".
         */
        fun fileName(language: LabelLanguage): String = "Label-$number.${language.extension}"

        fun defaultContent(language: LabelLanguage): String = when (language) {
            LabelLanguage.TSPL -> defaultTspl
            LabelLanguage.EPL -> defaultEpl
        }
    }

    /**
     * codePage selects the charset in encodePayload. body has its directives resolved, keeps its
     * placeholders and always ends with exactly one newline.
     */
    data class ParsedTemplate(
        val codePage: Int,
        val body: String,
    )

    // ── Шаблони ───────────────────────────────────────────────────────────────

    /** Версия на вградените шаблони. */
    private const val BUILTIN_TEMPLATES_REVISION = 13
    /**
     * Three revision keys are stored, and ensureDefaultTemplates compares the largest of them with
     * BUILTIN_TEMPLATES_REVISION to decide whether to overwrite the built-in files.
     */
    private const val PREF_BUILTIN_TEMPLATES_REVISION = "label_builtin_templates_revision"

    /** Версия на вградените EPL шаблони. */
    private const val EPL_TEMPLATE_REVISION = 13
    private const val PREF_EPL_TEMPLATE_REVISION = "label_epl_template_revision"

    /** Версия на Label-3 шаблона. */
    private const val LABEL3_TEMPLATE_REVISION = 13
    private const val PREF_LABEL3_TEMPLATE_REVISION = "label3_template_revision"

    /** JSON с показваните имена на шаблоните по номер. */
    private const val PREF_LABEL_TEMPLATE_NAMES_JSON = "label_template_display_names_json"

    /**
     * This holds a JSON array of printer objects with "type", "address" and "name" fields, which
     * resolveLabelPrinter reads.
     */
    private const val PREF_SAVED_PRINTERS_JSON = "saved_printers_json"

    /**
     * These defaults are written to disk by ensureDefaultTemplates. Each starts with a newline,
     * which is trimmed before writing. Placeholders in braces are filled from the rowValues keys.
     * In the EPL variants, the CODEPAGE line only sets the encoding and is removed from the body.
     * Lines starting with "#", such as the barcode line in Label-1, are dropped as comments. None
     * of the built-ins has an EPLCHARSET line, so no I8 line is injected into them.
     */
    val BUILTIN_TEMPLATES = listOf(
        Template(
            id = "label_1",
            number = 1,
            displayName = "Label-1 — Картонен за стелаж (50 × 38 мм)",
            defaultTspl = """
SIZE 50 mm,38 mm
GAP 0 mm,0 mm
DIRECTION 1
CODEPAGE 1251
CLS
TEXT 100,15,"0",0,4,4,"{company}"
BAR 8,40,396,2
TEXT 2,60,"0",0,4,4,"{name1}"
TEXT 2,95,"0",0,4,4,"{name_l2}"
QRCODE 15,135,H,3,A,0,"{qrcode}"
TEXT 8,215,"0",0,3,3,"Арт.№ {code}"
TEXT 170,135,"0",0,5,5,"{price}"
TEXT 210,210,"0",0,4,4,"{currency}/{measure}"
PRINT 1,{copies}
""",
            defaultEpl = """
CODEPAGE 1251
N
q400
Q304,0
A100,15,0,4,1,1,N,"{company}"
LO8,40,396,2
A2,60,0,4,1,1,N,"{name1}"
A2,95,0,4,1,1,N,"{name_l2}"
b15,135,Q,s3,"{qrcode}"
A8,215,0,3,1,1,N,"Арт.№ {code}"
#A5,10,2,2,1,1,N,"{barcode}"
A170,135,0,5,1,1,N,"{price}"
A210,210,0,4,1,1,N,"{currency}/{measure}"
P{copies}
""",
        ),
        Template(
            id = "label_2",
            number = 2,
            displayName = "Label-2 — Тегловен (56 × 25 мм)",
            defaultTspl = """
SIZE 56 mm,25 mm
GAP 3 mm,0 mm
DIRECTION 1
CODEPAGE 1251
CLS
TEXT 15,20,"0",0,4,4,"{name1}"
TEXT 15,50,"0",0,4,4,"{name_l2}"
BAR 12,73,424,2
BAR 265,112,424,2
BAR 265,148,424,2
QRCODE 50,100,H,3,A,0,"{qrcode}"
TEXT 270,79,"0",0,2,4,"Нето: {quantity} {measure}"
TEXT 275,117,"0",0,2,4,"{price} {currency}/{measure}"
TEXT 275,155,"0",0,4,8,"{total} {currency}"
PRINT 1,{copies}
""",
            defaultEpl = """
CODEPAGE 1251
N
q448
Q200,24
A15,20,0,4,1,1,N,"{name1}"
A15,50,0,4,1,1,N,"{name_l2}"
LO12,73,424,2
LO265,112,424,2
LO265,148,424,2
b50,100,Q,s3,"{qrcode}"
A270,79,0,2,1,2,N,"Нето: {quantity} {measure}"
A275,117,0,2,1,2,N,"{price} {currency}/{measure}"
A275,155,0,4,1,2,N,"{total} {currency}"
P1
""",
        ),
        Template(
            id = "label_3",
            number = 3,
            displayName = "Label-3 — Партиден / преетикетиране (56 × 43 мм)",
            defaultTspl = """
SIZE 56 mm,43 mm
GAP 3 mm,0 mm
DIRECTION 1
CODEPAGE 1251
CLS
TEXT 20,10,"0",0,3,6,"{name1}"
TEXT 20,50,"0",0,3,6,"{name_l2}"
QRCODE 20,110,H,5,A,0,"{qrcode}"
TEXT 280,90,"0",0,3,6,"Нето:"
TEXT 250,135,"0",0,4,8,"{quantity} {measure}"
TEXT 180,185,"0",0,2,4,"Партида: {lot}"
TEXT 180,225,"0",0,2,4,"Годно до: {enddate}"
TEXT 39,265,"0",0,3,3,"Произведено на: {productiondate}"
TEXT 123,290,"0",0,3,3,"Сериен №: {serialno}"
TEXT 137,315,"0",0,3,3,"Локация: {location}"
PRINT 1,1
""",
            defaultEpl = """
CODEPAGE 1251
N
q448
Q344,24
A20,10,0,3,1,2,N,"{name1}"
A20,50,0,3,1,2,N,"{name_l2}"
b20,110,Q,s5,"{qrcode}"
A280,90,0,3,1,2,N,"Нето:"
A250,135,0,4,1,2,N,"{quantity} {measure}"
A180,185,0,2,1,2,N,"Партида: {lot}"
A180,225,0,2,1,2,N,"Годно до: {enddate}"
A39,265,0,3,1,1,N,"Произведено на: {productiondate}"
A123,290,0,3,1,1,N,"Сериен №: {serialno}"
A137,315,0,3,1,1,N,"Локация: {location}"
P1
""",
        ),
    )

    /**
     * This returns only the built-in list, not what is on disk. availableTemplates is the source
     * for the templates that actually exist as files.
     */
    val TEMPLATES: List<Template> get() = BUILTIN_TEMPLATES

    /**
     * The match is case-insensitive. For example, "label-12.EPL" matches with group 1 "12" and
     * group 2 "EPL", which is why the extension is later compared ignoring case.
     */
    internal val TEMPLATE_FILE_REGEX = Regex("^Label-(\\d+)\\.(tspl|epl)$", RegexOption.IGNORE_CASE)

    // ── Директиви в шаблона ───────────────────────────────────────────────────

    private val CODEPAGE_LINE = Regex("(?m)^CODEPAGE\\s+(\\d+)\\s*$", RegexOption.IGNORE_CASE)
    /**
     * Both patterns are applied with matchEntire to single trimmed lines, so a directive is
     * recognised only when it fills the whole line.
     */
    private val EPLCHARSET_LINE = Regex("(?m)^EPLCHARSET\\s+(\\S+)\\s*$", RegexOption.IGNORE_CASE)

    /**
     * This drops only lines whose first non-blank character is '#'. A '#' later in a line is kept
     * as part of the command.
     */
    private fun stripTemplateComments(raw: String): String =
        raw.lineSequence()
            .filterNot { it.trimStart().startsWith("#") }
            .joinToString("\n")

    /**
     * Maps a code page to the I8 line that is injected for "EPLCHARSET AUTO". Any code page not
     * listed falls back to the same line as 1251.
     */
    private fun eplCharsetCommand(codePage: Int): String = when (codePage) {
        1251 -> "I8,C,001"
        1250 -> "I8,B,001"
        1252 -> "I8,A,001"
        850 -> "I8,1,001"
        852 -> "I8,2,001"
        855 -> "I8,9,001"
        866 -> "I8,10,001"
        437 -> "I8,0,001"
        else -> "I8,C,001"
    }

    /**
     * An unknown code page falls back to windows-1251. Charset.forName throws if the runtime lacks
     * the charset, and encodePayload catches that and uses UTF-8.
     */
    private fun charsetForCodePage(codePage: Int): Charset {
        val name = when (codePage) {
            1251 -> "windows-1251"
            1250 -> "windows-1250"
            1252 -> "windows-1252"
            866 -> "IBM866"
            855 -> "IBM855"
            852 -> "IBM852"
            850 -> "IBM850"
            437 -> "IBM437"
            else -> "windows-1251"
        }
        return Charset.forName(name)
    }

    /**
     * Чете CODEPAGE от шаблона; за EPL премахва директиви от тялото и инжектира I8 след N.
     */
    fun parseTemplateDirectives(raw: String, language: LabelLanguage): ParsedTemplate {
        // The code page defaults to 1251 when no CODEPAGE line exists or its digits do not fit an
        // Int. For example, "CODEPAGE 99999999999" gives a null from toIntOrNull, so 1251 is used.
        var codePage = 1251
        var eplCharset: String? = null
        val bodyLines = mutableListOf<String>()
        for (line in stripTemplateComments(raw).lines()) {
            val trimmed = line.trim()
            // Blank lines are skipped, so the resulting body never contains empty lines.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
            val cpMatch = CODEPAGE_LINE.matchEntire(trimmed)
            if (cpMatch != null) {
                codePage = cpMatch.groupValues[1].toIntOrNull() ?: 1251
                // TSPL keeps the trimmed CODEPAGE line in the job sent to the printer. In EPL it
                // is removed and only chooses the charset for encoding.
                if (language == LabelLanguage.TSPL) bodyLines.add(trimmed)
                continue
            }
            val csMatch = EPLCHARSET_LINE.matchEntire(trimmed)
            if (csMatch != null) {
                // AUTO uses the code page seen so far, so the order of directives matters. With
                // "EPLCHARSET AUTO" before "CODEPAGE 866", AUTO resolves with the 1251 default,
                // giving "I8,C,001", while the text is still encoded as IBM866. An EPLCHARSET line
                // is also removed from TSPL bodies, where the value is ignored.
                val raw = csMatch.groupValues[1].trim()
                eplCharset = if (raw.equals("AUTO", ignoreCase = true)) {
                    eplCharsetCommand(codePage)
                } else {
                    raw
                }
                continue
            }
            // Removing every literal I8 line in EPL leaves at most one I8 command in the body, the
            // one injected below.
            if (language == LabelLanguage.EPL && trimmed.startsWith("I8,", ignoreCase = true)) {
                // I8 командата идва само от EPLCHARSET.
                continue
            }
            // Ordinary lines keep their original indentation, while directive lines are added in
            // trimmed form.
            bodyLines.add(line)
        }
        var body = bodyLines.joinToString("\n").trim()
        // For example, "N\nq400…" with eplCharset "I8,C,001" becomes "N\nI8,C,001\nq400…". A body
        // that does not start with N gets "N" and the I8 line put in front of it.
        if (language == LabelLanguage.EPL && !eplCharset.isNullOrBlank()) {
            body = if (body.startsWith("N")) {
                body.replaceFirst(Regex("^N\\s*"), "N\n$eplCharset\n")
            } else {
                "N\n$eplCharset\n$body"
            }
        }
        // An empty EPL template still yields the minimal job "N\nP1". An empty TSPL template
        // yields "", which encodes to zero bytes, and printLabelPayload reports that as an empty
        // buffer.
        if (body.isBlank()) body = if (language == LabelLanguage.EPL) "N\nP1" else ""
        return ParsedTemplate(codePage, body.trim() + "\n")
    }

    /**
     * This parses and encodes in one step without substituting any placeholders. buildTestPayload
     * uses it for the fixed TSPL test label.
     */
    fun prepareTemplateBytes(raw: String, language: LabelLanguage): ByteArray {
        val parsed = parseTemplateDirectives(raw, language)
        return encodePayload(parsed.body, language, parsed.codePage)
    }

    private fun encodePayload(text: String, language: LabelLanguage, codePage: Int): ByteArray {
        // If the charset lookup throws, the text is sent as UTF-8 instead.
        val charset = runCatching { charsetForCodePage(codePage) }.getOrDefault(Charsets.UTF_8)
        val normalized = when (language) {
            // EPL line endings become CRLF, with one more CRLF appended. Because the body already
            // ends in "\n", "N\nP1\n" splits into ["N","P1",""] and becomes "N\r\nP1\r\n\r\n".
            // TSPL text keeps its LF endings.
            LabelLanguage.EPL -> text.replace("\r\n", "\n").replace('\r', '\n').lines().joinToString("\r\n") + "\r\n"
            LabelLanguage.TSPL -> text
        }
        return normalized.toByteArray(charset)
    }

    // ── Файлове / prefs ───────────────────────────────────────────────────────

    private const val TEMPLATES_DIR = "label_templates"

    fun templatesDir(context: Context): File = File(context.getExternalFilesDir(null), TEMPLATES_DIR)

    /**
     * Malformed JSON gives an empty map. Keys that are not integers and names that are blank after
     * trimming are skipped.
     */
    internal fun loadDisplayNames(context: Context): Map<Int, String> {
        val json = AppUserPreferences.prefs(context).getString(PREF_LABEL_TEMPLATE_NAMES_JSON, null)?.trim().orEmpty()
        if (json.isEmpty()) return emptyMap()
        return runCatching {
            val obj = JSONObject(json)
            buildMap<Int, String> {
                for (key in obj.keys()) {
                    val number = key.toIntOrNull() ?: continue
                    val name = obj.optString(key, "").trim()
                    if (name.isNotEmpty()) put(number, name)
                }
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * Entries are written sorted by number with string keys, such as {"1":"…","3":"…"}, and the
     * stored JSON is replaced as a whole.
     */
    internal fun saveDisplayNames(context: Context, names: Map<Int, String>) {
        val json = JSONObject()
        names.toSortedMap().forEach { (n, name) -> json.put(n.toString(), name) }
        AppUserPreferences.prefs(context).edit().putString(PREF_LABEL_TEMPLATE_NAMES_JSON, json.toString()).apply()
    }

    /**
     * The display name is chosen in this order: the built-in name, then a non-blank stored name,
     * then the generic "Label-N — допълнителен". A number that is not built in gets empty default
     * contents.
     */
    private fun templateForNumber(number: Int, displayNameOverride: String? = null): Template {
        val builtin = BUILTIN_TEMPLATES.firstOrNull { it.number == number }
        return Template(
            id = "label_$number",
            number = number,
            displayName = builtin?.displayName ?: displayNameOverride?.takeIf { it.isNotBlank() }
                ?: "Label-$number — допълнителен",
            defaultTspl = builtin?.defaultTspl ?: "",
            defaultEpl = builtin?.defaultEpl ?: "",
        )
    }

    /**
     * The language comes from the argument, then the saved printer, then EPL. Only numbers with a
     * file in that language are returned, sorted and deduplicated. For example, Label-1.tspl,
     * Label-1.epl and Label-4.epl with EPL give [1, 4]. A missing or unreadable directory makes
     * listFiles return null, which yields an empty list.
     */
    fun availableTemplates(context: Context, language: LabelLanguage? = null): List<Template> {
        ensureDefaultTemplates(context)
        val effectiveLanguage = language
            ?: resolveLabelPrinter(context)?.language
            ?: LabelLanguage.EPL
        val numbers = templatesDir(context).listFiles()
            ?.mapNotNull { file ->
                val m = TEMPLATE_FILE_REGEX.matchEntire(file.name) ?: return@mapNotNull null
                if (!m.groupValues[2].equals(effectiveLanguage.extension, ignoreCase = true)) return@mapNotNull null
                m.groupValues[1].toIntOrNull()
            }
            ?.distinct()
            ?.sorted()
            .orEmpty()
        val names = loadDisplayNames(context)
        return numbers.map { n -> templateForNumber(n, names[n]) }
    }

    /**
     * Without an explicit language, the list depends on the saved printer's language. The fallback
     * order is: the template matching id, then Label-3, then the first file found, then built-in
     * Label-1.
     */
    fun resolveTemplate(context: Context, id: String? = null): Template {
        val available = availableTemplates(context)
        if (id != null) {
            available.firstOrNull { it.id == id }?.let { return it }
        }
        return available.firstOrNull { it.number == 3 } ?: available.firstOrNull() ?: BUILTIN_TEMPLATES.first()
    }

    /** Label-1 ползва тегловни полета само ако съдържа `{barcode_digits}` или `{quantity}`; останалите — винаги. */
    private fun templateUsesWeightFields(context: Context, template: Template, language: LabelLanguage): Boolean {
        // Every template other than Label-1 counts as using weight fields. The built-in Label-1
        // contains neither placeholder, so it gets the item barcode and a copy count taken from
        // the quantity.
        if (template.number != 1) return true
        val content = loadTemplateContent(context, template, language)
        return content.contains("{barcode_digits}", ignoreCase = true) ||
            content.contains("{quantity}", ignoreCase = true)
    }

    /**
     * The whole body runs inside runCatching, so file or preference errors are silently ignored.
     * On a fresh install every stored revision is 0, which is less than 13. All six files (three
     * templates in two languages) are then overwritten, even if they were edited, and the built-in
     * display names are reset. Otherwise only missing files are recreated. Most readers call this,
     * so a deleted built-in file reappears on the next read.
     */
    fun ensureDefaultTemplates(context: Context) {
        runCatching {
            val dir = templatesDir(context)
            if (!dir.exists()) dir.mkdirs()
            val prefs = AppUserPreferences.prefs(context)
            val storedRevision = prefs.getInt(PREF_BUILTIN_TEMPLATES_REVISION, 0)
            val storedEplRevision = prefs.getInt(PREF_EPL_TEMPLATE_REVISION, 0)
            val storedLabel3Revision = prefs.getInt(PREF_LABEL3_TEMPLATE_REVISION, 0)
            // Replacement happens only when every stored revision is below the current value. If
            // any one of them has reached it, existing files are left as they are.
            val shouldReplaceBuiltins = maxOf(storedRevision, storedEplRevision, storedLabel3Revision) <
                BUILTIN_TEMPLATES_REVISION
            for (t in BUILTIN_TEMPLATES) {
                for (lang in LabelLanguage.entries) {
                    val f = File(dir, t.fileName(lang))
                    if (!shouldReplaceBuiltins && f.exists()) continue
                    // Files are stored as UTF-8 text, and conversion to the printer's code page
                    // happens only later in encodePayload.
                    f.writeText(t.defaultContent(lang).trim() + "\n", Charsets.UTF_8)
                }
            }
            if (shouldReplaceBuiltins) {
                val names = loadDisplayNames(context).toMutableMap()
                BUILTIN_TEMPLATES.forEach { names[it.number] = it.displayName }
                saveDisplayNames(context, names)
                prefs.edit()
                    .putInt(PREF_BUILTIN_TEMPLATES_REVISION, BUILTIN_TEMPLATES_REVISION)
                    .putInt(PREF_EPL_TEMPLATE_REVISION, EPL_TEMPLATE_REVISION)
                    .putInt(PREF_LABEL3_TEMPLATE_REVISION, LABEL3_TEMPLATE_REVISION)
                    .apply()
            }
        }
    }

    /**
     * An unreadable or blank file falls back to the built-in default. A number that is not built
     * in has an empty default, so the result is "".
     */
    fun loadTemplateContent(context: Context, template: Template, language: LabelLanguage): String {
        ensureDefaultTemplates(context)
        val file = File(templatesDir(context), template.fileName(language))
        val loaded = runCatching { file.readText(Charsets.UTF_8) }.getOrNull()?.takeIf { it.isNotBlank() }
        return loaded ?: template.defaultContent(language).trim().let { if (it.isNotBlank()) "$it\n" else "" }
    }

    /**
     * This runs on the IO dispatcher. It reports the number of template files in each language and
     * the active printer route. If no label printer is saved, it returns only the warning.
     */
    suspend fun downloadTemplatesFromManager(context: Context): String = withContext(Dispatchers.IO) {
        ensureDefaultTemplates(context)
        val printer = resolveLabelPrinter(context)
        if (printer == null) {
            return@withContext "Няма добавен етикетен принтер в Настройки → Принтери."
        }
        val language = printer.language
        val tsplCount = availableTemplates(context, LabelLanguage.TSPL).size
        val eplCount = availableTemplates(context, LabelLanguage.EPL).size
        // For example, a Bluetooth EPL printer gives LABEL_BT_EPL, which is shown as "Етикет EPL
        // BT".
        val storedType = storedTypeForLabel(printer.transportType == "BLUETOOTH", language)
        buildString {
            appendLine("Шаблоните са инсталирани в приложението:")
            appendLine("• TSPL (${LabelLanguage.TSPL.displayName}): $tsplCount шаблона")
            appendLine("• EPL (${LabelLanguage.EPL.displayName}): $eplCount шаблона")
            appendLine("Активен печат: ${language.displayName} → ${printerTypeDisplayLabel(storedType)}")
            if (language == LabelLanguage.EPL) {
                appendLine("Формат: EPL (Intermec) + ЕПЛ/CP1251 за кирилица.")
            }
        }.trim()
    }

    /**
     * This returns the first entry in array order that has a label type and a non-blank address,
     * and later label printers are ignored. A missing preference reads as "[]", and JSON that
     * cannot be parsed returns null. Each call parses the preference again.
     */
    fun resolveLabelPrinter(context: Context): LabelPrinter? {
        val json = AppUserPreferences.prefs(context)
            .getString(PREF_SAVED_PRINTERS_JSON, "[]") ?: "[]"
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return null
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val type = obj.optString("type", "")
            if (!isLabelPrinterType(type)) continue
            val address = obj.optString("address", "").trim()
            if (address.isEmpty()) continue
            return LabelPrinter(
                transportType = if (type == TYPE_LABEL_BT || type == TYPE_LABEL_BT_EPL) {
                    "BLUETOOTH"
                } else {
                    "LAN"
                },
                address = address,
                name = obj.optString("name", ""),
                language = languageFromPrinterType(type),
            )
        }
        return null
    }

    /**
     * The name is read from the "registration_json" entry of the "app_settings" preferences. A
     * missing entry, invalid JSON or a null company all give "".
     */
    fun companyName(context: Context): String {
        val appPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val json = appPrefs.getString("registration_json", null)?.trim()
        if (json.isNullOrEmpty()) return ""
        return runCatching { Gson().fromJson(json, RegistrationDTO::class.java)?.company }
            .getOrNull()?.trim().orEmpty()
    }

    /** Баркод 1 на артикула (без интервали в краищата) или празен низ. */
    fun barcode1Digits(item: ItemDTO): String =
        item.barcode?.trim().orEmpty()

    /** QR в етикета: първо баркод, после код на артикула. */
    fun qrContentForLabel(item: ItemDTO): String =
        barcode1Digits(item).takeIf { it.isNotEmpty() } ?: item.code?.trim().orEmpty()

    /**
     * Values end up inside quoted string fields of the commands. Carriage returns are removed,
     * newlines become spaces and double quotes become single quotes. For example, "Мляко
     * \"Ела\"\n1л" becomes "Мляко 'Ела' 1л".
     */
    private fun escapeForTemplate(text: String, language: LabelLanguage): String {
        var s = text.replace("\r", "").replace("\n", " ")
        s = when (language) {
            LabelLanguage.EPL -> s.replace("\"", "'")
            LabelLanguage.TSPL -> s.replace("\"", "'")
        }
        return s
    }

    /**
     * A null groupId, or an id not present in groups, gives "".
     */
    fun goodsGroupNameFor(item: ItemDTO, groups: List<GoodsGroupDTO>): String {
        val gid = item.groupId ?: return ""
        return groups.firstOrNull { it.id == gid }?.name?.trim().orEmpty()
    }

    /**
     * Locale.US keeps a decimal point regardless of the device locale. For example, 3.456 gives
     * "3.46", and null gives "0.00".
     */
    fun formatPrice(value: Double?): String =
        String.format(Locale.US, "%.2f", value ?: 0.0)

    /** Бройка/тегло в етикет според мерна единица (бр. → цяло число; иначе 3 знака). */
    fun formatLabelQuantity(quantity: Double, measure: String?): String {
        // The measure is compared after trimming and lowercasing, so "БР." counts as pieces. For
        // example, 2.9 pieces give "2", and 0.5 kg gives "0.500".
        val m = measure?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return if (m == "бр." || m == "бр") {
            Math.floor(quantity).toInt().toString()
        } else {
            String.format(Locale.US, "%.3f", quantity)
        }
    }

    /**
     * Whitespace runs collapse to one space, and each line breaks at the last space at or before
     * maxCharsPerLine. Text left over after maxLines cuts the last line to maxCharsPerLine−1
     * characters plus "…". For example, "ab cd ef" with 4 characters and 2 lines gives ["ab",
     * "cd…"]. The result always has exactly maxLines entries, padded with "".
     */
    internal fun wrapLabelText(text: String, maxCharsPerLine: Int, maxLines: Int = LABEL3_NAME_MAX_LINES): List<String> {
        require(maxCharsPerLine > 0 && maxLines > 0)
        val words = text.trim().replace(Regex("\\s+"), " ")
        if (words.isEmpty()) return List(maxLines) { "" }
        val lines = mutableListOf<String>()
        var rest = words
        while (lines.size < maxLines && rest.isNotEmpty()) {
            if (rest.length <= maxCharsPerLine) {
                lines.add(rest)
                rest = ""
                break
            }
            var breakAt = rest.lastIndexOf(' ', maxCharsPerLine)
            // This handles the case where no space falls within the first maxCharsPerLine+1
            // characters. The word is then cut hard at the limit.
            if (breakAt <= 0) breakAt = maxCharsPerLine
            lines.add(rest.substring(0, breakAt).trim())
            rest = rest.substring(breakAt).trim()
        }
        if (rest.isNotEmpty() && lines.isNotEmpty()) {
            val last = lines.lastIndex
            lines[last] = lines[last].take(maxCharsPerLine - 1) + "…"
        }
        while (lines.size < maxLines) lines.add("")
        return lines.take(maxLines)
    }

    /** Само цифрите от баркода. */
    private fun barcodeDigitsOnly(barcode: String): String =
        barcode.filter { it.isDigit() }

    /** Четим вариант на EAN-13 (1 6 6) за текст под баркода. */
    private fun formatBarcodeHumanReadable(barcode: String): String {
        // Text that already contains spaces, or whose digits do not number 13, is returned
        // unchanged. For example, "3800123456789" becomes "3 800123 456789".
        if (barcode.contains(' ')) return barcode
        val digits = barcodeDigitsOnly(barcode)
        if (digits.length != 13) return barcode
        return "${digits[0]} ${digits.substring(1, 7)} ${digits.substring(7)}"
    }

    /**
     * Подстановка: `{quantity}`, `{qty}`, `{net}` или `[quantity]` / `{barcode_digits}`.
     * Ключовете са case-insensitive (напр. `{Weight}`, `[BARCODE]`).
     */
    internal fun substitute(template: String, values: Map<String, String>): String {
        // The keys on both sides are trimmed and lowercased, so "{ Price }" finds "price". Braces
        // are replaced first, then brackets. Placeholders with no value are left exactly as
        // written.
        val lowerValues = values.mapKeys { normalizePlaceholderKey(it.key) }
        var result = template.replace(PLACEHOLDER_BRACE) { m ->
            lowerValues[normalizePlaceholderKey(m.groupValues[1])] ?: m.value
        }
        result = result.replace(PLACEHOLDER_BRACKET) { m ->
            lowerValues[normalizePlaceholderKey(m.groupValues[1])] ?: m.value
        }
        return result
    }

    private fun normalizePlaceholderKey(raw: String): String =
        raw.trim().lowercase(Locale.ROOT)

    /**
     * Only the first 10 characters are read as yyyy-MM-dd and rewritten as dd.MM.yyyy, so any time
     * part is dropped. If they do not parse, that 10-character prefix is returned as is.
     */
    private fun formatLotDateForLabel(isoOrBlank: String?): String {
        if (isoOrBlank.isNullOrBlank()) return ""
        val datePart = isoOrBlank.trim().take(10)
        return runCatching {
            LocalDate.parse(datePart, DateTimeFormatter.ISO_LOCAL_DATE)
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.UK))
        }.getOrDefault(datePart)
    }

    private fun rowValues(
        row: OrderRow,
        company: String,
        currency: String,
        language: LabelLanguage,
        goodsGroupName: String,
        isLotLabelMode: Boolean,
        operationNote: String = "",
        preferWeightBarcode: Boolean = false,
    ): Map<String, String> {
        val item = row.item
        // An empty measure defaults to "бр.", which also makes formatLabelQuantity print a whole
        // number.
        val measure = item.measure?.trim().orEmpty().ifEmpty { "бр." }
        val qty = row.quantity
        // In weight-barcode mode one label is printed. Otherwise the quantity is truncated and
        // kept at least 1, so 3.7 gives 3 copies and 0.4 gives 1.
        val copies = if (preferWeightBarcode) 1 else qty.toInt().coerceAtLeast(1)
        // The list index lines up with the priceout1…priceout10 keys, which are filled from
        // prices[idx − 1].
        val prices = listOf(
            item.priceOut1, item.priceOut2, item.priceOut3, item.priceOut4, item.priceOut5,
            item.priceOut6, item.priceOut7, item.priceOut8, item.priceOut9, item.priceOut10,
        )
        val name2Raw = item.name2?.trim().orEmpty()
        // name2, when present, replaces the item name. nameLines splits it into two lines of 28
        // characters for {name1} and {name_l2}.
        val nameFull = name2Raw.ifEmpty { item.name.trim() }
        val nameLines = wrapLabelText(nameFull, LABEL3_NAME_CHARS_PER_LINE, LABEL3_NAME_MAX_LINES)
        val esc: (String) -> String = { escapeForTemplate(it, language) }
        // Lot data is passed to the barcode generator only in lot mode.
        val lotBarcodeInput = if (isLotLabelMode) {
            LotLabelBarcodeInput(
                qty,
                row.lot,
                row.lotEndDate,
                row.lotProductionDate,
                row.lotSerialNo,
                row.storageLocation,
            )
        } else {
            null
        }
        // The first matching case wins: lot mode, then a forced weight barcode, then an item with
        // a weight-only mask and no other label mask. In every other case the trimmed first
        // barcode is used.
        val barcodeRaw = when {
            isLotLabelMode && lotBarcodeInput != null ->
                generatedLabelBarcodeForItem(item, qty, lotBarcodeInput)
            preferWeightBarcode ->
                generatedLabelBarcodeForItem(item, qty, null, true)
            itemWeightOnlyBarcodeMask(item) != null && !itemHasNonWeightOnlyLabelMask(item) ->
                generatedLabelBarcodeForItem(item, qty, null)
            else -> barcode1Digits(item)
        }
        // An empty barcode falls back to the barcode or code used by qrContentForLabel. The QR
        // content is "" only when the item has neither.
        val qrContent = barcodeRaw.ifEmpty { qrContentForLabel(item) }
        val qtyText = formatLabelQuantity(qty, measure)
        // The total uses the row's sale price, not the item's. For example, 2.5 × 3.20 gives
        // "8.00".
        val total = row.priceOut * qty
        val lotDisplay = row.lot?.trim().orEmpty().ifEmpty { "NA" }
        // Several aliases share one value, such as quantity, qty, weight and net. Formatted
        // numbers and the copy count are not escaped, because they contain no quotes or line
        // breaks.
        val pairs = buildList {
            add("company" to esc(company.trim()))
            add("code" to esc(item.code?.trim().orEmpty()))
            add("name" to esc(nameFull))
            add("name1" to esc(nameLines[0]))
            add("name_l2" to esc(nameLines.getOrElse(1) { "" }))
            add("name2" to esc(name2Raw))
            add("price" to formatPrice(row.priceOut))
            add("currency" to esc(currency))
            add("measure" to esc(measure))
            add("measure1" to esc(measure))
            add("quantity" to esc(qtyText))
            add("qty" to esc(qtyText))
            add("weight" to esc(qtyText))
            add("net" to esc(qtyText))
            add("total" to formatPrice(total))
            add("sum" to formatPrice(total))
            add("amount" to formatPrice(total))
            add("linetotal" to formatPrice(total))
            add("copies" to copies.toString())
            add("barcode" to esc(barcodeRaw))
            add("barcode_digits" to esc(barcodeDigitsOnly(barcodeRaw)))
            add("barcode_human" to esc(formatBarcodeHumanReadable(barcodeRaw)))
            add("qrcode" to esc(qrContent))
            add("barcode1" to esc(item.barcode?.trim().orEmpty()))
            add("barcode2" to esc(item.barcode2?.trim().orEmpty()))
            add("barcode3" to esc(item.barcode3?.trim().orEmpty()))
            add("catalog1" to esc(item.catalog1?.trim().orEmpty()))
            add("catalog2" to esc(item.catalog2?.trim().orEmpty()))
            add("catalog3" to esc(item.catalog3?.trim().orEmpty()))
            // A positive row purchase price wins. Otherwise the item's purchase price is used.
            add("pricein" to formatPrice(row.priceIn?.takeIf { it > 0 } ?: item.priceIn))
            add("description" to esc(item.description?.trim().orEmpty()))
            add("goodsgroupname" to esc(goodsGroupName))
            add("lot" to esc(lotDisplay))
            add("serialno" to esc(row.lotSerialNo?.trim().orEmpty()))
            add("enddate" to esc(formatLotDateForLabel(row.lotEndDate)))
            add("productiondate" to esc(formatLotDateForLabel(row.lotProductionDate)))
            add("location" to esc(row.storageLocation?.trim().orEmpty()))
            add("operations.note" to esc(operationNote.trim()))
            for (idx in 1..10) add("priceout$idx" to formatPrice(prices[idx - 1]))
            add("priceout" to formatPrice(row.priceOut))
        }
        return pairs.toMap()
    }

    /**
     * The template is loaded and parsed once. Its body is then filled once per row and the results
     * are joined, so all rows go to the printer as one job encoded with the template's code page.
     */
    fun buildLabelPayload(
        context: Context,
        template: Template,
        language: LabelLanguage,
        rows: List<OrderRow>,
        company: String,
        currency: String,
        goodsGroups: List<GoodsGroupDTO> = emptyList(),
        lotLabelMode: Boolean = false,
        operationNote: String = "",
        lotLabelModeForRow: ((OrderRow) -> Boolean)? = null,
    ): ByteArray {
        val raw = loadTemplateContent(context, template, language)
        val parsed = parseTemplateDirectives(raw, language)
        val sb = StringBuilder()
        for (row in rows) {
            val groupName = goodsGroupNameFor(row.item, goodsGroups)
            // The per-row callback, when given, overrides the batch-wide lotLabelMode for that
            // row.
            val rowLotMode = lotLabelModeForRow?.invoke(row) ?: lotLabelMode
            // A weight barcode is used only when the template uses weight fields and the row is
            // not printed in lot mode.
            val preferWeightBarcode = templateUsesWeightFields(context, template, language) && !rowLotMode
            sb.append(
                substitute(
                    parsed.body,
                    rowValues(
                        row = row,
                        company = company,
                        currency = currency,
                        language = language,
                        goodsGroupName = groupName,
                        isLotLabelMode = rowLotMode,
                        operationNote = operationNote,
                        preferWeightBarcode = preferWeightBarcode,
                    ),
                ),
            )
            // This keeps consecutive label blocks on separate lines.
            if (!sb.endsWith('\n')) sb.append('\n')
        }
        return encodePayload(sb.toString(), language, parsed.codePage)
    }

    fun printLabels(
        context: Context,
        template: Template,
        rows: List<OrderRow>,
        company: String,
        currency: String,
        goodsGroups: List<GoodsGroupDTO> = emptyList(),
        operationNote: String = "",
        lotLabelMode: Boolean = false,
        lotLabelModeForRow: ((OrderRow) -> Boolean)? = null,
    ): String {
        // This check runs before printer resolution, so empty input reports the missing rows even
        // when no printer is saved.
        if (rows.isEmpty()) return "Няма редове за печат."
        val printer = resolveLabelPrinter(context)
            ?: return "Няма добавен етикетен принтер в Настройки → Принтери."
        // The language comes from the saved printer, so the file extension read follows the
        // printer rather than the template's origin.
        val payload = buildLabelPayload(
            context = context,
            template = template,
            language = printer.language,
            rows = rows,
            company = company,
            currency = currency,
            goodsGroups = goodsGroups,
            lotLabelMode = lotLabelMode,
            operationNote = operationNote,
            lotLabelModeForRow = lotLabelModeForRow,
        )
        return printLabelPayload(context, payload, template)
    }

    fun printSingleRelabel(
        context: Context,
        row: OrderRow,
        company: String,
        currency: String,
        goodsGroups: List<GoodsGroupDTO>,
        template: Template? = null,
        operationNote: String = "",
        lotLabelMode: Boolean = false,
    ): String {
        // With no template given, the last used template id from "app_settings" is tried first,
        // and resolveTemplate supplies the fallback.
        val resolved = template ?: resolveTemplate(
            context,
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("labels_last_template_id", null),
        )
        return printLabels(
            context = context,
            template = resolved,
            rows = listOf(row),
            company = company,
            currency = currency,
            goodsGroups = goodsGroups,
            operationNote = operationNote,
            lotLabelMode = lotLabelMode,
        )
    }

    /** Партиден етикет — предпочита Label-3 (56 × 43 мм). */
    fun printLotLabel(
        context: Context,
        row: OrderRow,
        company: String,
        currency: String,
        goodsGroups: List<GoodsGroupDTO>,
    ): String {
        val printer = resolveLabelPrinter(context)
            ?: return "Няма добавен етикетен принтер в Настройки → Принтери."
        // This prefers Label-3 in the printer's language. If it is missing, resolveTemplate's
        // fallback is used. Every row is printed in lot mode.
        val label3 = resolveTemplate(context).takeIf { it.number == 3 }
            ?: availableTemplates(context, printer.language).firstOrNull { it.number == 3 }
            ?: resolveTemplate(context)
        val payload = buildLabelPayload(
            context = context,
            template = label3,
            language = printer.language,
            rows = listOf(row),
            company = company,
            currency = currency,
            goodsGroups = goodsGroups,
            lotLabelMode = true,
        )
        return printLabelPayload(context, payload, label3)
    }

    fun hasLabelPrinter(context: Context): Boolean = resolveLabelPrinter(context) != null

    /**
     * A zero-length payload stops here with a message naming the template number. Otherwise the
     * printer is resolved again, and the status string from sendRawPrinterData is returned.
     */
    private fun printLabelPayload(context: Context, payload: ByteArray, template: Template): String {
        if (payload.isEmpty()) {
            return "Празен буфер за печат — проверете шаблона Label-${template.number}."
        }
        val printer = resolveLabelPrinter(context)
            ?: return "Няма добавен етикетен принтер в Настройки → Принтери."
        return SettingsDiagnostics.sendRawPrinterData(context, printer.transportType, printer.address, payload, 2000)
    }

    /** Кратък тестов етикет за избрания език. */
    fun buildTestPayload(language: LabelLanguage): ByteArray = when (language) {
        // The TSPL test passes through prepareTemplateBytes, so its CODEPAGE line is kept and the
        // text is encoded as windows-1251.
        LabelLanguage.TSPL -> {
            val tspl = """
SIZE 40 mm,30 mm
GAP 3 mm,0 mm
DIRECTION 1
CODEPAGE 1251
CLS
TEXT 12,12,"0",0,1,1,"FastPOS test OK"
PRINT 1,1
""".trimIndent() + "\n"
            prepareTemplateBytes(tspl, language)
        }
        // The EPL test is a fixed ASCII string with CRLF endings and skips the template parser.
        LabelLanguage.EPL ->
            "N\r\nq320\r\nQ240,24\r\nA50,50,0,3,1,1,N,\"FastPOS test OK\"\r\nP1\r\n".toByteArray(Charsets.US_ASCII)
    }

    /**
     * The given type and address are used instead of the saved printer, so a printer can be tested
     * before it is saved. A null result from sendRawPrinterData is replaced with a message giving
     * the byte count.
     */
    fun testLabelPrinter(context: Context, printerType: String, address: String): String {
        if (!isLabelPrinterType(printerType)) return "Не е етикетен принтер."
        val lang = languageFromPrinterType(printerType)
        val payload = buildTestPayload(lang)
        if (payload.isEmpty()) return "Празен тестов буфер — проверете шаблона."
        val transport = if (printerType == TYPE_LABEL_BT || printerType == TYPE_LABEL_BT_EPL) {
            "BLUETOOTH"
        } else {
            "LAN"
        }
        return SettingsDiagnostics.sendRawPrinterData(context, transport, address, payload, 2000)
            ?: "Свързано. Изпратени ${payload.size} байта (${lang.displayName} тест)."
    }

    /** `{name1}` / `{name_l2}` — името, пренесено на два реда. */
    private const val LABEL3_NAME_CHARS_PER_LINE = 28
    private const val LABEL3_NAME_MAX_LINES = 2

    /** Плейсхолдери се ограждат само с `{}` / `[]`. */
    private val PLACEHOLDER_BRACE = Regex("\\{([^}]+)\\}")
    /**
     * Each pattern needs at least one character between the delimiters, so "{}" and "[]" are never
     * treated as placeholders.
     */
    private val PLACEHOLDER_BRACKET = Regex("\\[([^\\]]+)\\]")
}
