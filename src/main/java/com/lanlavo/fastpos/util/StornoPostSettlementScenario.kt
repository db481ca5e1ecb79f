package com.lanlavo.fastpos.util

/**
 * Chosen by resolveScenario from the linked sale's documents, then possibly narrowed by
 * effectiveScenario.
 */
enum class StornoPostSettlementScenario {
    /** Фирмена рекламация — протокол от нефискален, без фискално сторно. */
    COMPLAINT_PROTOCOL_ONLY,
    /** Има фискален бон — или сторно от фиск, или рекламационен протокол. */
    STORNO_FISCAL_OR_COMPLAINT,
    /** Само фактура — кредитно известие от нефиск; без автоматично фискално сторно при парично връщане. */
    CREDIT_NOTE_THERMAL,
    /** Фактура + фискален бон — сторно от фиск и/или кредитно известие. */
    STORNO_FISCAL_WITH_CREDIT_NOTE
}
