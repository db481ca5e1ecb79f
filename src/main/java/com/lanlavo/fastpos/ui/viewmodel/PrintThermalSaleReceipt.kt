/*
 * Prints a sale receipt on a resolved thermal printer. It toasts on the main thread, reads the
 * stored registration and user name from shared preferences, and builds ESC/POS bytes from the
 * sale's rows under the printer's protocol and code page. A deferred settlement print for the same
 * document supplies operator, partner, object and note details. The bytes go to
 * SettingsDiagnostics.sendThermalEscPos, where a null error means success. The outcome is toasted
 * on the main thread and returned as a Result.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.util.OrderReceiptFormatter
import com.lanlavo.fastpos.util.SettingsDiagnostics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun printThermalSaleReceipt(
    ctx: Context,
    model: OrdersViewModel,
    rp: OrdersViewModel.Companion.ResolvedThermalPrinter,
    operationType: Int,
    documentNumber: Int,
    source: OrdersViewModel.FiscalSalePrintSource,
    paymentTypeName: String,
    unpaidDebtBeforePayment: Double?,
): Result<Unit> {
    withContext(Dispatchers.Main) { Toast.makeText(ctx, "Принтиране…", Toast.LENGTH_SHORT).show() }
    val sp = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    // A blank stored value, or any failure to read or parse the registration JSON, leaves reg null
    // instead of aborting the print.
    val reg = try {
        val json = sp.getString("registration_json", null)?.trim().orEmpty()
        if (json.isEmpty()) null else Gson().fromJson(json, RegistrationDTO::class.java)
    } catch (_: Throwable) {
        null
    }
    // Only a pending deferred print with this operation type and document number counts. Without
    // one, the partner, object and note fields get null, and the user name comes from preferences.
    val deferredMatch = model.deferredSettlementReceiptPrint
        ?.takeIf { it.operationType == operationType && it.documentNumber == documentNumber }
    val bytes = OrderReceiptFormatter.withEscPosSettings(rp.protocol, rp.codePage) {
        // The debt passed as unpaidAfterSettlement is clamped at zero, so -5.0 becomes 0.0 and
        // null stays null.
        OrderReceiptFormatter.buildEscPos(
            registration = reg,
            rows = source.rows,
            documentDiscountPercent = source.documentDiscountPercent,
            maxDiscountPercent = source.maxDiscountPercent,
            userName = deferredMatch?.operatorPrintName?.trim()?.takeIf { it.isNotEmpty() }
                ?: sp.getString("user_name", "")
                .orEmpty(),
            documentNumber = documentNumber,
            partnerCompanyName = source.partnerName,
            partnerBulstat = deferredMatch?.partnerBulstat,
            partnerCity = deferredMatch?.partnerCity,
            partnerAddress = deferredMatch?.partnerAddress,
            paperWidthMm = rp.paperMm,
            vatIncluded = source.vatIncluded,
            orderNote = deferredMatch?.note?.trim()?.takeIf { it.isNotEmpty() },
            objectDisplayName = deferredMatch?.objectPrintName,
            partnerTaxNo = deferredMatch?.partnerTaxNo,
            partnerMol = deferredMatch?.partnerMol,
            paymentTypeName = paymentTypeName,
            unpaidAfterSettlement = unpaidDebtBeforePayment?.coerceAtLeast(0.0),
        )
    }
    val err = SettingsDiagnostics.sendThermalEscPos(
        ctx,
        rp.type,
        rp.address,
        bytes,
        rp.protocol,
    )
    withContext(Dispatchers.Main) {
        if (err == null) {
            Toast.makeText(ctx, "Успешен печат", Toast.LENGTH_SHORT).show()
        } else {
            Log.w("FastOrderPrint", err)
            Toast.makeText(
                ctx,
                "Грешка при печат: " + err,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
    return if (err == null) {
        Result.success(Unit)
    } else {
        Result.failure(IllegalStateException(err))
    }
}
