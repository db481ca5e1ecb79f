/*
 * Exercises the devices tab of the settings screen on Robolectric against local test doubles. A
 * printer sink collects the bytes sent to a LAN printer, Robolectric's Bluetooth shadows supply a
 * paired scanner, and a serial bridge stub answers on a scale's port. Each test opens the screen,
 * fills the tab's fields by their labels and then checks both the status text and what
 * DevicePreferences and ScannerPreferences stored. Stubs that a test starts go into closeAfter and
 * are closed after it.
 */
package com.lanlavo.fastpos.ui.screens

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastpos.util.DevicePreferences
import com.lanlavo.fastpos.util.ScannerPreferences
import java.net.ServerSocket
import java.nio.charset.Charset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.bridge.SerialBridgeStub
import stubs.printer.PrinterSink

/** The settings screen's Устройства tab: thermal printer test print, Bluetooth scanner pick, scale probe. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
class SettingsDevicesTabTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val closeAfter = mutableListOf<AutoCloseable>()

    @After
    fun stop() = closeAfter.forEach { it.close() }

    private fun openDevicesTab() {
        // The theme callback is a no-op; the devices tab is then chosen by its label.
        rule.setContent { SettingsScreen(rememberNavController(), onThemeModeChanged = {}) }
        rule.onNodeWithText("Устройства").performClick()
    }

    /**
     * Scrolls first, since the tab's fields can lie below the visible window.
     */
    private fun typeInto(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)

    /**
     * substring allows matching a message with more text after the expected part.
     */
    private fun awaitText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Adds a printer under the given name and address, then sends its test print.
     */
    private fun addLanPrinterAndTestPrint(name: String, address: String) {
        openDevicesTab()
        typeInto("Име на принтера", name)
        typeInto("IP адрес на принтера[:порт]", address)
        rule.onNodeWithText("Добави принтер").performScrollTo().performClick()
        rule.onNodeWithText("Тестов печат").performScrollTo().performClick()
    }

    @Test
    fun lanThermalPrinterAddedAndItsTestPrintReachesThePrinter() {
        val sink = PrinterSink().start().also { closeAfter += it }

        addLanPrinterAndTestPrint("Каса 1", sink.address)

        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            sink.jobs.isNotEmpty()
        }
        // The job must contain the test line with the printer's name once decoded from
        // windows-1251.
        val job = String(sink.jobs.single(), Charset.forName("windows-1251"))
        assertTrue(job, job.contains("FastPOS тест: Каса 1"))
        // The status text confirms the connection and the send, and the preferences hold the new
        // printer as LAN.
        awaitText("Свързано с Каса 1 (${sink.address}). Изпратен е тестов печат.")
        val saved = DevicePreferences.loadThermalPrinters(rule.activity).single()
        assertEquals(sink.address, saved.address)
        assertEquals(DevicePreferences.THERMAL_TYPE_LAN, saved.type)
    }

    @Test
    fun testPrintToAPortWhereNothingListensShowsTheError() {
        // Binding port 0 gets a free port, which use closes again, so a connection there should be
        // refused.
        val closedPort = ServerSocket(0).use { it.localPort }

        addLanPrinterAndTestPrint("Бар", "127.0.0.1:$closedPort")

        // The message repeats the printer name and address; substring leaves room for text after
        // them.
        awaitText("Няма връзка с Бар: Няма връзка с принтера (127.0.0.1:$closedPort)", substring = true)
    }

    @Test
    fun bluetoothScannerChosenFromTheBondedDevicesIsSaved() {
        val app = rule.activity.application as Application
        // Granted so that the screen can read the paired devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice("00:11:22:33:AA:BB")
        shadowOf(device).setName("Zebra DS2278")
        // The shadow adapter reports this one device as paired.
        shadowOf(adapter).setBondedDevices(setOf(device))

        openDevicesTab()
        // Turns on the Bluetooth scanner switch, which brings up the list of paired devices.
        rule.onNode(isToggleable() and hasText("Bluetooth")).performScrollTo().performClick()
        // The paired devices' list scrolls on its own: the tab is scrolled to the row below it first.
        rule.onNodeWithText("Тест на скенера").performScrollTo()
        // Picking the device stores it as the one enabled scanner.
        rule.onNodeWithText("Zebra DS2278").performScrollTo().performClick()
        val bt = DevicePreferences.enabledScanners(rule.activity).single()
        assertEquals("bluetooth", bt.type)
        assertEquals("00:11:22:33:AA:BB", bt.address)
        assertEquals("Zebra DS2278", bt.name)
        // The login and the documents read the active scanner from the single-scanner settings.
        assertEquals("bluetooth", ScannerPreferences.getMode(rule.activity))
    }

    @Test
    fun scaleProbeReportsTheWeightTheBridgeReadsAndKeepsTheProtocol() {
        val bridge = SerialBridgeStub(listOf("COM4")).start().also { closeAfter += it }
        // The scale's reply carries 2.500 kg, the weight typed further down.
        bridge.queue("COM4", "SI\r\n".toByteArray(), "S S      2.500 kg\r\n".toByteArray())

        openDevicesTab()
        typeInto("FastBridge адрес (хост:порт)", bridge.host)
        typeInto("COM порт", "COM4")
        // 2,5 with a decimal comma is the same weight as the reply.
        typeInto("Тегло върху везната (kg)", "2,5")
        rule.onNodeWithText("Разпознай протокола").performScrollTo().performClick()

        // The probe reports the protocol it recognised and the weight it read.
        awaitText("Везната отговаря по протокол Mettler Toledo SICS: 2.500 kg.")
        val scale = DevicePreferences.loadScale(rule.activity)
        // The detected protocol is saved, the scale is enabled and it is set to connect through
        // the bridge at its host.
        assertEquals("SICS", scale.protocolId)
        assertTrue(scale.enabled)
        assertEquals(DevicePreferences.SCALE_CONN_BRIDGE, scale.connectionType)
        assertEquals(bridge.host, scale.bridgeHost)
    }
}
