package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.ItemDTO

/**
 * One order line. priceOut is the unit price after the line discount, and basePriceOut defaults to
 * it, so a row built without a separate base carries no discount. For example, a base of 100.0
 * with lineDiscountPercent 10.0 would give priceOut 90.0. Lot fields default to "NA" with lotId 1,
 * and the nullable revision and purchase fields stay null until set.
 */
data class OrderRow(
    val item: ItemDTO,
    val quantity: Double,
    /** Prix de vente HT (unité), après remise ligne. */
    val priceOut: Double,
    val priceIn: Double? = null,
    /** Prix HT avant remise (référence si %). */
    val basePriceOut: Double = priceOut,
    val lineDiscountPercent: Double = 0.0,
    /** Taux TVA (%) de la ligne. */
    val vatRatePercent: Double = 0.0,
    val lot: String = "NA",
    val lotId: Int = 1,
    val lotEndDate: String? = null,
    val lotProductionDate: String? = null,
    val lotSerialNo: String? = null,
    val storageLocation: String? = null,
    /** Vrai si l'utilisateur a modifié le prix HT. */
    val userOverriddenPrice: Boolean = false,
    /** Contextual line note, optional. */
    val lineNote: String? = null,
    /** Sale order reference quantity for this line. */
    val refCustomerOrderQty: Double? = null,
    /** Revision: stock system qty captured on add. */
    val revisionSystemQty: Double? = null,
    /** Revision: ligne à mettre en évidence. */
    val revisionExtraHighlight: Boolean = false,
    /** Revision: quantity explicitly set by user. */
    val revisionCountedExplicit: Boolean = false,
    /**
     * Prix de vente HT proposé ; nul sinon.
     */
    val newSalePriceOut: Double? = null,
    /**
     * Prix de vente HT avant proposition (référence de comparaison).
     */
    val baseSalePriceOut: Double? = null,
    /**
     * Prix d'achat liste/catalogue au moment de la saisie ligne.
     */
    val purchaseListPrice: Double? = null,
    /** Remise ligne achat (%). */
    val purchaseDiscountPercent: Double = 0.0,
    /** Ligne achat mise en quarantaine. */
    val quarantine: Boolean = false
)
