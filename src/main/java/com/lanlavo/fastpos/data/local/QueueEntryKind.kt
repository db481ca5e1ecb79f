/*
 * Lists the three queue entry kinds, each paired with a fixed wire string.
 */
package com.lanlavo.fastpos.data.local

enum class QueueEntryKind(val wire: String) {
    OPERATION("operation"),
    TRANSFER("transfer"),
    /** Черновик документа для Микроинвест — не обычный [CreateOperationDTO]. */
    MI_DRAFT("mi_draft"),
    ;

    companion object {
        /**
         * Matches the exact wire string, so fromWire("mi_draft") gives MI_DRAFT, while null or any
         * unknown value falls back to OPERATION.
         */
        fun fromWire(raw: String?): QueueEntryKind =
            entries.firstOrNull { it.wire == raw } ?: OPERATION
    }
}
