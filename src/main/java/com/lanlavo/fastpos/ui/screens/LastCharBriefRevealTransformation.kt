/*
 * Masks input text for display with bullets, optionally showing the last character, and leaves the
 * stored value unchanged. The identity offset mapping is valid because the masked text always has
 * the same length as the input.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Показва точки и при нужда последния символ; не променя въведения текст. */
internal class LastCharBriefRevealTransformation(
    private val revealLastChar: Boolean
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        if (raw.isEmpty()) {
            return TransformedText(text, OffsetMapping.Identity)
        }
        // With revealLastChar set, "1234" becomes "•••4"; without it, "••••". A single character
        // stays visible when revealing.
        val masked = buildString(raw.length) {
            if (revealLastChar) {
                repeat(raw.length - 1) { append('•') }
                append(raw.last())
            } else {
                repeat(raw.length) { append('•') }
            }
        }
        return TransformedText(AnnotatedString(masked), OffsetMapping.Identity)
    }
}
