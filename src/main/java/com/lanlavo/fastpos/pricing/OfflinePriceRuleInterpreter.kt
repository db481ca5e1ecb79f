package com.lanlavo.fastpos.pricing

/**
 * Offline price rules: the rule definitions the live markers filter and the line state the
 * cheapest-line choice compares.
 */
object OfflinePriceRuleInterpreter {

    data class OfflinePriceRuleDef(
        val id: Int,
        val name: String,
        val formula: String,
        val priority: Int,
    )

    class LineState(
        val price: Double,
        val discountPercent: Double,
    )

    /** Unit price after the line discount. */
    fun netUnit(state: LineState): Double = state.price * (1.0 - state.discountPercent / 100.0)
}
