/*
 * Prints one shelf label with LabelPrinting.printLabels, using the first built-in template, to a
 * LABEL_LAN printer saved in the settings that points at a local PrinterSink. The returned message
 * must start with the connected text. The single job received is then decoded as windows-1251 and
 * searched for TSPL size and print commands, the item name, the company, the price and the
 * barcode.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.testing.onWorker
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import java.nio.charset.Charset
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.printer.PrinterSink

/** A shelf label for an item, printed by LabelPrinting to the label printer of the settings. */
@RunWith(RobolectricTestRunner::class)
class LabelPrintingTest {

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val sink = PrinterSink().start()

    @After
    fun stop() = sink.close()

    @Test
    fun itemLabelReachesTheLanLabelPrinter() {
        // Only one printer is saved, of type LABEL_LAN, and no default printer id is set.
        AppUserPreferences.prefs(app).edit()
            .putString("saved_printers_json", """[{"id":"l1","type":"LABEL_LAN","name":"Етикети","address":"${sink.address}"}]""")
            .commit()
        val item = ItemDTO(
            id = 3, code = "K-3", barcode = "3800000000013", name = "Кафе мляно", measure = "бр.",
            priceOut1 = 7.5, priceOut2 = null, priceOut3 = null, priceOut4 = null, priceOut5 = null,
            priceOut6 = null, priceOut7 = null, priceOut8 = null, priceOut9 = null, priceOut10 = null,
            priceIn = null, groupId = null,
        )
        // printLabels reports its outcome as a returned message. The label price 7.50 comes from
        // the row's 7.5.
        val message = LabelPrinting.printLabels(
            app, LabelPrinting.BUILTIN_TEMPLATES.first(), listOf(OrderRow(item, 1.0, 7.5)), company = "Фирма", currency = "EUR",
        )

        assertTrue(message, message.startsWith("Свързано"))
        val tspl = String(onWorker { sink.awaitJobs(1) }.single(), Charset.forName("windows-1251"))
        // SIZE and PRINT are TSPL commands. PRINT 1,1 asks for one set of one copy, matching the
        // single row of quantity 1.
        for (part in listOf("SIZE 50 mm,38 mm", "Кафе мляно", "Фирма", "7.50", "3800000000013", "PRINT 1,1")) {
            assertTrue("missing '$part' in:\n$tspl", tspl.contains(part))
        }
    }
}
