/*
 * Kinds of offline outbox records, each with an uploadOrder from 0 to 10. fromOperationType maps
 * an operation type to a kind.
 */
package com.lanlavo.fastpos.data.model

/**
 * uploadOrder rises with declaration order, so PARTNER is 0 and FISCAL_ECR is 10.
 */
enum class OfflineOutboxKind(val uploadOrder: Int) {
    PARTNER(0),
    FAVORITE(1),
    DELIVERY(2),
    STORNO(3),
    CREDIT(4),
    SALE(5),
    INVOICE(6),
    DELIVERY_INVOICE(7),
    CREDIT_NOTE_INVOICE(8),
    SETTLEMENT(9),
    FISCAL_ECR(10);

    companion object {
        /** Определяет вид записи очереди по типу операции; неизвестные типы считаются продажей. */
        fun fromOperationType(operationType: Int): OfflineOutboxKind = when (operationType) {
            1, 42 -> DELIVERY
            2, 16 -> SALE
            27 -> CREDIT
            34 -> STORNO
            else -> SALE
        }
    }
}
