package com.lanlavo.fastpos.util

/**
 * Text search for directory lookups (goods, properties, catalog trees, …).
 *
 * - **Single token** → [startsWith] on normalized field (first-chars match).
 * - **Multiple tokens** (space / tab / newline) → [contains] on normalized field
 *   (substring match of the whole normalized phrase).
 */
object CatalogTextSearch {

    /**
     * Only space, tab, LF and CR count here, so a non-breaking space or other Unicode whitespace
     * leaves the query in prefix mode.
     */
    fun hasWhitespace(raw: String): Boolean =
        raw.any { it == ' ' || it == '\t' || it == '\n' || it == '\r' }

    fun usesContainsMode(raw: String): Boolean = hasWhitespace(raw)

    /** Full normalized query for [contains] when the user typed several words. */
    fun needle(raw: String): String = normalizeField(raw)

    /**
     * Splitting the already-trimmed string means a blank query yields an empty list rather than
     * one empty token.
     */
    fun tokens(raw: String): List<String> =
        normalizeField(raw)
            .split(Regex("\\s+"))
            .map { normalizeField(it) }
            .filter { it.isNotEmpty() }

    /** Trim + lowercase (also strips leading quotes / invisible chars). */
    fun normalizeField(raw: String): String =
        raw.trim().trimStart { ch ->
            ch.isWhitespace() ||
                ch == '\uFEFF' ||
                ch == '\u200B' ||        // zero-width space
                ch == '\u200C' ||
                ch == '\u200D' ||
                ch == '\u00AD' ||
                ch == '"' || ch == '\'' || ch == '»' || ch == '«' || ch == '„' || ch == '“'
        }.lowercase()

    /** Fields searched in prefix mode: name, second name and code. */
    fun itemPrefixFields(name: String, name2: String?, code: String?): Sequence<String> =
        sequenceOf(name, name2.orEmpty(), code.orEmpty())

    /** Full item search fields (goods / products). */
    fun itemContainsFields(
        name: String,
        name2: String?,
        code: String?,
        catalog1: String?,
        catalog2: String?,
        catalog3: String?,
        description: String? = null
    ): Sequence<String> =
        sequenceOf(
            name,
            name2.orEmpty(),
            code.orEmpty(),
            catalog1.orEmpty(),
            catalog2.orEmpty(),
            catalog3.orEmpty(),
            description.orEmpty()
        )

    /** Whitespace in the query selects the full contains field set; otherwise the prefix fields. */
    fun itemFilterFields(
        name: String,
        name2: String?,
        code: String?,
        catalog1: String?,
        catalog2: String?,
        catalog3: String?,
        description: String? = null,
        rawQuery: String
    ): Sequence<String> =
        if (hasWhitespace(rawQuery)) {
            // Description and the three catalog fields are searched only when the query has
            // whitespace.
            itemContainsFields(name, name2, code, catalog1, catalog2, catalog3, description)
        } else {
            itemPrefixFields(name, name2, code)
        }

    /**
     * Both sides are normalized here, so callers may pass raw field and query text; an empty
     * needle, before or after normalizing, matches every field.
     */
    fun fieldMatches(field: String, needle: String, containsMode: Boolean): Boolean {
        if (needle.isEmpty()) return true
        val f = normalizeField(field)
        val n = normalizeField(needle)
        if (n.isEmpty()) return true
        return when {
            // In contains mode the whole normalized phrase must appear as one substring, so "red
            // box" does not match "box red".
            containsMode -> f.contains(n)
            else -> f.startsWith(n)
        }
    }

    /** True if any field matches the whole needle (prefix or contains, per [containsMode]). */
    fun anyFieldMatches(
        fields: List<String>,
        needle: String,
        containsMode: Boolean
    ): Boolean {
        // Returns true even when the field list is empty, so a blank query keeps every item.
        if (needle.isEmpty()) return true
        return fields.any { fieldMatches(it, needle, containsMode) }
    }

    /**
     * Materializes the sequence once so each field is built at most once per check.
     */
    fun anyFieldMatches(
        fields: Sequence<String>,
        needle: String,
        containsMode: Boolean
    ): Boolean = anyFieldMatches(fields.toList(), needle, containsMode)

    fun anyFieldContains(fields: Sequence<String>, needle: String): Boolean =
        anyFieldMatches(fields, needle, containsMode = true)

    fun anyFieldStartsWith(fields: Sequence<String>, needle: String): Boolean =
        anyFieldMatches(fields, needle, containsMode = false)

    /**
     * Rank 0 sorts ahead of 1: only the first token is tested, by prefix on the given fields; with
     * no tokens every item gets 1.
     */
    fun prefixRank(prefixFields: Sequence<String>, queryTokens: List<String>): Int {
        val first = queryTokens.firstOrNull() ?: return 1
        return if (anyFieldStartsWith(prefixFields, first)) 0 else 1
    }
}
