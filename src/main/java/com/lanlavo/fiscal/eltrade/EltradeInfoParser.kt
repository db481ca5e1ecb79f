/*
 * Pulls the serial number and the fiscal memory number out of a device info reply. Each lookup
 * first reads a fixed field of a comma- or semicolon-separated list, and only when that field is
 * missing or blank tries the keyword regexes in list order.
 */
package com.lanlavo.fiscal.eltrade

/**
 * Извлича серийен/ФП номер от текст.
 */
object EltradeInfoParser {

    private val SERIAL_PATTERNS = listOf(
        Regex("""(?i)serial\s*(?:number|no|№)?\s*[:=]?\s*([A-Z0-9-]{4,})"""),
        Regex("""(?i)сериен\s*(?:номер|№)?\s*[:=]?\s*([A-Z0-9-]{4,})"""),
        Regex("""(?i)PRNFSerialNom\s*[:=]?\s*([A-Z0-9-]{4,})""")
    )

    private val FM_PATTERNS = listOf(
        Regex("""(?i)fiscal\s*(?:memory|module|mem|nom|no|№)?\s*(?:[A-Z]+\s*)?[:=]?\s*(?=[A-Z-]*\d)([A-Z0-9-]{4,})"""),
        Regex("""(?i)фискалн(?:а|и)\s*(?:памет|модул|номер|№)?\s*[:=]?\s*([A-Z0-9-]{4,})"""),
        Regex("""(?i)PRNFNom\s*[:=]?\s*([A-Z0-9-]{4,})"""),
        Regex("""(?i)\bFM\b\s*[:=]?\s*([A-Z0-9-]{4,})""")
    )

    fun parseSerial(infoText: String): String? {
        parseCsvField(infoText, index = 5)?.let { return it }
        for (pattern in SERIAL_PATTERNS) {
            val match = pattern.find(infoText) ?: continue
            val value = match.groupValues.getOrNull(1)?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return null
    }

    fun parseFiscalMemory(infoText: String): String? {
        parseCsvField(infoText, index = 6)?.let { return it }
        for (pattern in FM_PATTERNS) {
            val match = pattern.find(infoText) ?: continue
            val value = match.groupValues.getOrNull(1)?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return null
    }

    /**
     * Any text with enough separators is decided here: "a,b,c,d,e,SN01,FM02" gives "SN01" for
     * index 5 and "FM02" for index 6, whatever those fields contain.
     */
    private fun parseCsvField(text: String, index: Int): String? {
        val parts = text.split(',', ';')
        val field = parts.getOrNull(index)?.trim()
        return field?.takeIf { it.isNotEmpty() }
    }
}
