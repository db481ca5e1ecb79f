/*
 * Carries one queued operation: its rows, target object, optional partner and note, draft style
 * and operation type. The document discount defaults to 0.0 percent, and the linked-document lists
 * stay null unless given.
 */
package com.lanlavo.fastpos.data.local

import com.lanlavo.fastpos.data.model.CreateOperationDTO

data class QueuedOperationPayload(
    val rows: List<CreateOperationDTO>,
    val partnerId: Int?,
    val objectId: Int,
    val note: String?,
    val documentDiscountPercent: Double = 0.0,
    val orderDraftStyle: String,
    val operationType: Int,
    /** Привязанные заявки на сдачу (JSON). */
    val linkedDeliveryRequestDocumentsJson: String? = null,
    /** Привязанные заказы клиентов (JSON). */
    val linkedCustomerOrderDocumentsJson: String? = null,
)
