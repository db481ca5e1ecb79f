/*
 * Lists the document kinds, each with a numeric operation type, a display title and a purchase
 * flag.
 */
package com.lanlavo.fastpos.ui.screens

enum class OrderDocumentKind(
    val operationType: Int,
    val title: String,
    val isPurchaseDoc: Boolean
) {
    /**
     * Sale, Pos and Transfer all share operation type 2.
     */
    Sale(2, "Продажба", false),
    Pos(2, "POS", false),
    StornoCredit(34, "Сторно/КИ", false),
    TransferRequest(19, "Заявка за трансфер", false),
    WriteOff(11, "Изписване", false),
    Delivery(1, "Доставка", true),
    Transfer(2, "Трансфер", false),
    Revision(4, "Ревизия", false),
    Labels(12, "Етикети", false)
}
