package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO

/** A sale line of the searched item; a lot id or lot name, when given, narrows it to that lot. */
internal fun OperationDTO.operationMatchesSaleItemSearchFilter(goodId: Int, lotName: String?, lotId: Int?): Boolean =
    itemId == goodId &&
        (lotId == null || this.lotId == lotId) &&
        (lotName.isNullOrBlank() || lot?.trim() == lotName.trim())

/** The price the item was sold at on this line. */
internal fun OperationDTO.unitSalePriceFromOperationLine(): Double? = priceOut

/** The line's lot as the search shows it under the sale. */
internal fun OperationDTO.saleItemLotFromOperationLine(): SaleItemSearchLineLotUi = SaleItemSearchLineLotUi(
    lot = lot,
    lotId = lotId,
    endDate = endDate,
    productionDate = lotProductionDate,
    serialNo = serialNumber,
    storageLocation = storageLocation,
    quantity = quantity,
)
