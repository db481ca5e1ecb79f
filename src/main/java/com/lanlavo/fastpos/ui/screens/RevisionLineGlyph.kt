/*
 * Declares four revision line glyph values, one of which is None.
 */
package com.lanlavo.fastpos.ui.screens

enum class RevisionLineGlyph {
    None,
    MatchTick,
    MismatchWarn,
    NewLotStop,
}
