/*
 * Reprints a stored document on the thermal printer as a credit note or a complaint protocol. It
 * first checks that document printing is on and a printer is set, then takes the given rows or
 * fetches them from the outbox offline or the Manager online. From those rows it settles the
 * template, the partner and invoice fields, the open balance or the settled amount, and the
 * company registration block. buildPayload renders ESC/POS bytes with the printer's protocol and
 * code page, and a null send result counts as printed.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastpos.data.model.lineNetTotal
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.OfflineConnectionMode
import com.lanlavo.fastpos.util.OrderReceiptFormatter
import com.lanlavo.fastpos.util.SettingsDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Reprints a stored sale document as a credit note or a complaint protocol; onFinished always runs
 * on Main with either a status message or the printer's error, or, once printed, through
 * [reprintStornoCreditDocumentCallback] with an empty one.
 */
suspend fun OrdersViewModel.runReprintStornoCreditDocument(
  app: Context,
  operationRows: List<OperationDTO>,
  complaintProtocolOnly: Boolean,
  documentNumber: Int,
  meta: SaleDocumentMetaDTO?,
  onFinished: (String) -> Unit
) = withContext(Dispatchers.IO) {
  // Two stores are read: legacy app_settings for VAT, discount limit, user name and registration,
  // and AppUserPreferences for the print switch and the printer.
  val prefsLegacy = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
  val prefs = AppUserPreferences.prefs(app)
  // Each early exit below reports a status text on Main and prints nothing.
  if (!OrdersViewModel.isDocumentPrintActive(prefs)) {
    withContext(Dispatchers.Main) {
      onFinished("Печатът е изключен в настройките.")
    }
    return@withContext
  }

  val printer = OrdersViewModel.resolveThermalPrinter(prefs)
  if (printer == null) {
    withContext(Dispatchers.Main) {
      onFinished("Няма настроен принтер.")
    }
    return@withContext
  }
  // With no rows passed in, type 34 is the default; type 27 marks a credit-note request.
  val requestedType = (operationRows.firstOrNull()?.operationType ?: 34)
  val isCreditRequest = requestedType == 27

  // A credit-note type cannot be reprinted as a complaint protocol from here, so this exits before
  // any fetch.
  if (complaintProtocolOnly && isCreditRequest) {
    withContext(Dispatchers.Main) {
      onFinished("Протокол за рекламация се препечатва само от екрана за продажба.")
    }
    return@withContext
  }

  // Rows passed in are used as given; only an empty list triggers a fetch by requestedType and
  // documentNumber.
  val effective =
    when {
      operationRows.isNotEmpty() -> operationRows
      else -> {
        // Online mode asks the API for up to 2000 rows; a thrown call or a non-success response
        // both yield an empty list, which ends in "no items" below.
        if (!OfflineConnectionMode.isExplicitOffline(app)) {
          runCatching {
            api.getOperations(
              requestedType,
              documentNumber,
              pageSize = 2000
            )
          }.getOrNull()?.takeIf { it.isSuccessful }?.body().orEmpty()
        } else {
          OfflineRepository.get(app)
            .localDocumentOperations(documentNumber, requestedType)
        }
      }
    }
  val rowsAll = effective.map { operationDtoToOrderRow(it) }
  // Returned rows may carry negative quantities; zero lines are dropped and the rest are printed
  // as positive, e.g. -3.0 becomes 3.0.
  val rows = rowsAll.filter { abs(it.quantity) > 0.0 }.map { it.copy(quantity = abs(it.quantity)) }
  if (rows.isEmpty()) {
    withContext(Dispatchers.Main) {
      onFinished("Няма артикули за печат.")
    }
    return@withContext
  }

  // Header fields come from the first fetched or passed operation, not from the quantity-filtered
  // rows.
  val firstOperation = effective.firstOrNull()
  // A blank BULSTAT is printed as absent rather than as an empty string.
  val bulstat = firstOperation?.partnerBulstat?.trim().orEmpty().ifBlank { null }
  // objectName2 is preferred over objectName; if both are blank, the result is null.
  val objectNameEscPos =
    firstOperation?.objectName2?.trim()?.takeIf { it.isNotEmpty() }
      ?: firstOperation?.objectName?.trim()?.takeIf { it.isNotEmpty() }
  // The name falls back from userName2 to userName to the stored user_name, and it may end up as
  // an empty string.
  val creditUser = firstOperation?.userName2?.trim().orEmpty().ifBlank { firstOperation?.userName?.trim().orEmpty() }.ifBlank {
    prefsLegacy.getString("user_name", "").orEmpty()
  }
  val vatIncluded = prefsLegacy.getBoolean("vat_included", true)
  // The stored limit is clamped, so a saved 150 becomes 100 and a saved -5 becomes 0.
  val maxDiscountPercent = prefsLegacy.getFloat("max_discount_percent", 100f).toDouble().coerceIn(0.0, 100.0)
  // The note is the first non-blank trimmed note found across the lines, in their order.
  val documentNote = effective.asSequence().mapNotNull { it.note?.trim() }.firstOrNull { it.isNotEmpty() }
  // Complaint protocols never print invoice numbers or dates, even when meta has them.
  val invoiceNumberEscPos =
    if (complaintProtocolOnly) {
      null
    } else {
      meta?.invoiceNumber?.trim()?.takeIf { it.isNotEmpty() }
    }
  val relatedInvoiceNumberEscPos =
    if (complaintProtocolOnly) {
      null
    } else {
      meta?.relatedInvoiceNumber?.trim()?.takeIf { it.isNotEmpty() }
    }
  val documentDateEscPos =
    if (complaintProtocolOnly) {
      null
    } else {
      parseCreditNoteApiDate(meta?.documentDate)
    }
  val relatedInvoiceDateEscPos =
    if (complaintProtocolOnly) {
      null
    } else {
      parseCreditNoteApiDate(meta?.relatedInvoiceDate)
    }

  // Without a credit-note type or a source document the reprint is a complaint protocol.
  val hasSrcDoc = effective.any { (it.srcDocId ?: 0) > 0 }
  // Example: a type-34 reprint whose lines carry srcDocId 15 prints as a credit note; the same
  // lines with srcDocId null or 0 print as a complaint protocol.
  val isComplaintEscPos = complaintProtocolOnly || (!isCreditRequest && !hasSrcDoc)
  val templateTypeEscPos =
    when {
      !isComplaintEscPos ->
        OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE
      else ->
        OrderReceiptFormatter.ReceiptTemplateType.COMPLAINT_PROTOCOL
    }

  // The balance partner and object are taken only for credit notes; for complaints both stay null.
  val receiptBalancePartnerEscPos =
    if (isComplaintEscPos) {
      null
    } else {
      effective.firstOrNull()?.partnerId
    }
  val receiptBalanceObjectEscPos =
    if (isComplaintEscPos) {
      null
    } else {
      effective.firstOrNull()?.objectId
    }
  // The open partner balance is fetched only for a credit-note template on a non-27 type with a
  // real partner id; a failed fetch prints no balance rather than aborting.
  val showSettlementCredit =
    !isComplaintEscPos && !isCreditRequest && (receiptBalancePartnerEscPos ?: 0) > 0
  val curCredit =
    if (showSettlementCredit) {
      // Any exception from fetchPartnerOpenBalance yields null, so the receipt leaves out the
      // remaining balance.
      runCatching {
        fetchPartnerOpenBalance(
          receiptBalancePartnerEscPos ?: 0,
          receiptBalanceObjectEscPos
        )
      }.getOrNull()
    } else {
      null
    }

  // The first value is the settlement total and the second is the thermal recipient override; both
  // are null outside complaint protocols.
  val complaintSettlementEscPos =
    if (!isComplaintEscPos) {
      null to null
    } else {
      // A missing partnerId is treated as 0, meaning no partner.
      val pcEsc = effective.firstOrNull()?.partnerId ?: 0
      // A meta total of 0.0001 or below counts as missing, so the absolute sum of line net totals
      // is used, e.g. lines of -12.5 and -7.5 give 20.0.
      val totReprint =
        meta?.documentTotal?.takeIf { it > 0.0001 }
          ?: abs(effective.sumOf { it.lineNetTotal() })
      // Without a partner there is nothing to settle against, so only the total is passed and
      // there is no recipient override.
      if (pcEsc > 0) {
        val rtReprint =
          meta?.userRealTime?.trim()?.takeIf { it.isNotEmpty() }
            ?: effective.firstOrNull()?.userRealTime?.trim()?.takeIf { it.isNotEmpty() }
        // Settlements are looked up under requestedType and the given documentNumber. The
        // document's time comes from meta, or else from the first line.
        fetchDocumentSettlementForReprint(
          app,
          requestedType,
          documentNumber,
          pcEsc,
          effective.firstOrNull()?.objectId,
          rtReprint,
          totReprint
        )
      } else {
        Pair(totReprint, null)
      }
    }

  val regInfoEscPos =
    runCatching {
      // Missing or malformed registration JSON leaves the company block null instead of failing
      // the print.
      val regInfoRaw = prefsLegacy.getString("registration_json", null)?.trim().orEmpty()
      if (regInfoRaw.isNotEmpty()) Gson().fromJson(regInfoRaw, RegistrationDTO::class.java) else null
    }.getOrNull()

  // Called once per copy with its label; building inside withEscPosSettings applies the printer's
  // protocol and code page.
  fun buildPayload(copyLabel: String = "Оригинал"): ByteArray =
    OrderReceiptFormatter.withEscPosSettings(printer.protocol, printer.codePage) {
      // Credit requests print without a document number, and lines go in with
      // pricesAlreadyDiscounted true and a document discount of 0.0.
      OrderReceiptFormatter.buildEscPos(
        registration = regInfoEscPos,
        rows = rows,
        documentDiscountPercent = 0.0,
        maxDiscountPercent = maxDiscountPercent,
        userName = creditUser,
        documentNumber = if (isCreditRequest) null else documentNumber,
        partnerCompanyName = partnerCompanyForReceiptFromOperation(firstOperation),
        partnerBulstat = bulstat,
        partnerCity = partnerCityForReceiptFromOperation(firstOperation),
        partnerAddress = partnerAddressForReceiptFromOperation(firstOperation),
        paperWidthMm = printer.paperMm,
        vatIncluded = vatIncluded,
        orderNote = documentNote.orEmpty(),
        pricesAlreadyDiscounted = true,
        templateType = templateTypeEscPos,
        objectDisplayName = objectNameEscPos,
        invoiceNumberText = invoiceNumberEscPos,
        invoiceDate = documentDateEscPos,
        paymentTypeName = complaintSettlementEscPos.second,
        partnerTaxNo = partnerTaxNoForReceiptFromOperation(firstOperation),
        partnerMol = partnerMolForReceiptFromOperation(firstOperation),
        invoiceCopyLabel = copyLabel,
        relatedInvoiceNumberText = relatedInvoiceNumberEscPos,
        relatedInvoiceDate = relatedInvoiceDateEscPos,
        unpaidAfterSettlement = curCredit,
        settlementPaidAmount = complaintSettlementEscPos.first
      )
    }

  // Credit requests send an original and a copy in one dual call; other types print a single
  // original.
  val printResult =
    if (isCreditRequest) {
      // Both copies are rendered as separate payloads before the single dual send.
      SettingsDiagnostics.sendThermalEscPosDual(
        app,
        printer.type,
        printer.address,
        buildPayload("Оригинал"),
        buildPayload("Копие"),
        protocol = printer.protocol
      )
    } else {
      SettingsDiagnostics.sendThermalEscPos(
        app,
        printer.type,
        printer.address,
        buildPayload(),
        printer.protocol
      )
    }

  // A null result means the send succeeded, and reprintStornoCreditDocumentCallback delivers the
  // finish. Any other result is the error text, which goes to onFinished on Main.
  if (printResult == null) {
    reprintStornoCreditDocumentCallback(onFinished)
  } else {
    withContext(Dispatchers.Main) {
      onFinished(printResult)
    }
  }
}
