package com.lanlavo.fiscal.tremol

/** Заменяет символ № на «No:» в тексте для устройства. */
internal object TremolText {
    private const val NUMERO = "№"

    /**
     * Every occurrence is replaced, not just the first.
     */
    fun forDevice(text: String): String = text.replace(NUMERO, "No:")
}
