/*
 * Decides whether a price-rule formula with leading #Fast…# markers belongs to this app, and
 * rewrites it as plain `condition THEN actions` text for the offline interpreter. Each public
 * entry first collapses whitespace. Then findLiveSplit finds the leading marker run, records its
 * tags, and splits the rest at a later marker or at the last THEN. matchesApp passes only formulas
 * that isLiveFormula accepts, reads their tags through parseTags and compares them with the
 * normalized app key. filterAndNormalizeForApp runs matchesApp and then toClassicIfFormula over
 * each rule, and the object keeps no mutable state.
 */
package com.lanlavo.fastpos.pricing

/**
 * Recognizes **live** app formula markers and converts marked formulas for the offline interpreter.
 *
 * **All-app marker:** prefix **`#Fast#`** = rule applies to this app and any other app that recognizes **`#Fast#`**.
 *
 * **App-specific:** **`#FastSale#`**, **`#FastGett#`**, **`#FastPOS#`**, **`#FastOrder#`** / **`#FastOrders#`**.
 * Marker tokens are stripped and condition and actions are joined with **` THEN `**.
 */
object LivePriceRuleMarkers {

    const val APP_ALL = "Fast"
    const val APP_FAST_SALE = "FastSale"
    const val APP_FAST_GETT = "FastGett"
    const val APP_FAST_POS = "FastPOS"
    const val APP_FAST_ORDER = "FastOrder"
    const val APP_FAST_ORDERS = "FastOrders"

    /**
     * Matches one marker anywhere in the text, with the name part case-insensitive, so `#fastpos#`
     * counts as well as `#FastPOS#`.
     */
    private val markerRegex = Regex("""#(?i:Fast(?:Sale|Gett|POS|Orders?)?)#""")

    /** Leading run of `#…#` marker tokens. */
    private val leadingMarkersRegex = Regex("""^(?:\s*#(?i:Fast(?:Sale|Gett|POS|Orders?)?)#\s*)+""")

    /** True when the formula starts with live markers and splits into a non-empty condition and actions. */
    fun isLiveFormula(formula: String?): Boolean {
        if (formula.isNullOrBlank()) return false
        // Collapsing whitespace first lets findLiveSplit look for a single-spaced " THEN ", even
        // across tabs or newlines.
        val f = normalizeWs(formula)
        if (!markerRegex.containsMatchIn(f)) return false
        // A null split means there are no leading markers, nothing follows them, or no separator
        // leaves both sides non-empty.
        val split = findLiveSplit(f) ?: return false
        if (split.condition.isEmpty() || split.actions.isEmpty()) return false
        if (Regex("", RegexOption.IGNORE_CASE).containsMatchIn(split.condition)) return false
        return true
    }

    /**
     * Whether **this** app may apply a live-marked formula.
     * **`#Fast#`** → all apps. Otherwise needs a tag matching [appKey].
     */
    fun matchesApp(formula: String?, appKey: String?): Boolean {
        if (!isLiveFormula(formula)) return false
        // isLiveFormula returns false for null, so formula is non-null here.
        val tags = parseTags(formula!!)
        if (tags.isEmpty()) return false
        // A #Fast# tag returns true before the app key is read, so even a null or blank appKey
        // matches.
        if (tags.any { it.equals(APP_ALL, ignoreCase = true) }) return true
        val key = normalizeAppKey(appKey) ?: return false
        // Example: tags {FastOrders} and appKey " orders " normalize to FastOrders, and the
        // case-insensitive equality gives true.
        return tags.any { tagMatchesApp(it, key) }
    }

    /**
     * Strips the markers from the condition and rebuilds the formula as `condition THEN actions`.
     */
    fun toClassicIfFormula(formula: String): String {
        val f = normalizeWs(formula)
        // With no split, the whitespace-normalized input comes back unchanged.
        val split = findLiveSplit(f) ?: return f
        // Example: "#FastPOS# qty > 2 #Fast# price*0.9" splits at the middle #Fast# and yields
        // "qty > 2 THEN price*0.9". Any markers still inside the condition are removed and the
        // gaps collapsed.
        val cond = split.condition.trim()
            .replace(markerRegex, "")
            .trim()
            .replace(Regex("\\s+"), " ")
            .trim()
        val acts = split.actions.trim()
        return if (cond.startsWith("", ignoreCase = true)) {
            normalizeWs("$cond THEN $acts")
        } else {
            normalizeWs("$cond THEN $acts")
        }
    }

    /** Rules eligible for [appKey], with formulas converted by [toClassicIfFormula]. */
    fun filterAndNormalizeForApp(
        rules: List<OfflinePriceRuleInterpreter.OfflinePriceRuleDef>,
        appKey: String
    ): List<OfflinePriceRuleInterpreter.OfflinePriceRuleDef> =
        rules.filter { matchesApp(it.formula, appKey) }
            .map { it.copy(formula = toClassicIfFormula(it.formula)) }

    /**
     * leadingTags holds only the normalized tags from the opening marker run, not markers found
     * later in the text.
     */
    private data class LiveSplit(
        val condition: String,
        val actions: String,
        val leadingTags: Set<String>
    )

    private fun findLiveSplit(f: String): LiveSplit? {
        /**
         * Only markers at the very start count, so a formula whose first token is not a marker
         * gives null.
         */
        val lead = leadingMarkersRegex.find(f) ?: return null
        val leadingTags = markerRegex.findAll(lead.value)
            .map { normalizeTag(it.value.trim(*charArrayOf('#'))) }
            .toSet()
        /**
         * range.last is inclusive, so +1 starts just past the run and its trailing whitespace.
         */
        val rest = f.substring(lead.range.last + 1).trim()
        if (rest.isEmpty()) return null
        /**
         * A marker after the leading run is tried first as the separator. If either side of it is
         * empty, the search falls through to THEN.
         */
        markerRegex.find(rest)?.let { midMarker ->
            val cond = rest.substring(0, midMarker.range.first).trim()
            val acts = rest.substring(midMarker.range.last + 1).trim()
            if (cond.isNotEmpty() && acts.isNotEmpty()) return LiveSplit(cond, acts, leadingTags)
        }
        val upper = rest.uppercase()
        /**
         * The search runs on an uppercased copy, so it ignores case, and the last THEN wins: "a
         * THEN b THEN c" gives condition "a THEN b" and actions "c".
         */
        val thenIdx = upper.lastIndexOf(" THEN ")
        if (thenIdx >= 0) {
            val cond = rest.substring(0, thenIdx).trim()
            val acts = rest.substring(thenIdx + " THEN ".length).trim()
            if (cond.isNotEmpty() && acts.isNotEmpty()) return LiveSplit(cond, acts, leadingTags)
        }
        return null
    }

    private fun parseTags(formula: String): Set<String> {
        val f = normalizeWs(formula)
        // Leading tags win. Every marker in the text is used only when there is no split or the
        // leading set is empty.
        findLiveSplit(f)?.leadingTags?.takeIf { it.isNotEmpty() }?.let { return it }
        return markerRegex.findAll(f)
            .map { normalizeTag(it.value.trim(*charArrayOf('#'))) }
            .toSet()
    }

    private fun normalizeTag(raw: String): String = when {
        raw.equals("Fast", ignoreCase = true) -> APP_ALL
        raw.equals("FastSale", ignoreCase = true) -> APP_FAST_SALE
        raw.equals("FastGett", ignoreCase = true) -> APP_FAST_GETT
        raw.equals("FastPOS", ignoreCase = true) -> APP_FAST_POS
        // Both order spellings collapse to APP_FAST_ORDERS, so #FastOrder# and #FastOrders# form
        // one tag.
        raw.equals("FastOrder", ignoreCase = true) || raw.equals("FastOrders", ignoreCase = true) -> APP_FAST_ORDERS
        else -> raw
    }

    /**
     * Accepts the aliases "FastPos" and "Orders". An unknown key comes back trimmed but unchanged,
     * and matches only a tag equal to it ignoring case.
     */
    private fun normalizeAppKey(appKey: String?): String? {
        val k = appKey?.trim().orEmpty()
        if (k.isEmpty()) return null
        return when {
            k.equals(APP_FAST_SALE, ignoreCase = true) -> APP_FAST_SALE
            k.equals(APP_FAST_GETT, ignoreCase = true) -> APP_FAST_GETT
            k.equals(APP_FAST_POS, ignoreCase = true) || k.equals("FastPos", ignoreCase = true) -> APP_FAST_POS
            k.equals(APP_FAST_ORDER, ignoreCase = true) || k.equals(APP_FAST_ORDERS, ignoreCase = true)
                || k.equals("Orders", ignoreCase = true) -> APP_FAST_ORDERS
            k.equals(APP_ALL, ignoreCase = true) -> APP_ALL
            else -> k
        }
    }

    private fun tagMatchesApp(tag: String, app: String): Boolean {
        if (tag.equals(APP_ALL, ignoreCase = true)) return true
        if (tag.equals(app, ignoreCase = true)) return true
        // A FastOrders tag matches either order key, and the next check lets a FastOrder tag match
        // the FastOrders app.
        if (tag.equals(APP_FAST_ORDERS, ignoreCase = true) &&
            (app.equals(APP_FAST_ORDER, ignoreCase = true) || app.equals(APP_FAST_ORDERS, ignoreCase = true))
        ) {
            return true
        }
        if (tag.equals(APP_FAST_ORDER, ignoreCase = true) && app.equals(APP_FAST_ORDERS, ignoreCase = true)) return true
        return false
    }

    /**
     * Trims the text and turns every run of whitespace into one space.
     */
    private fun normalizeWs(s: String): String = s.trim().replace(Regex("\\s+"), " ")
}
