/*
 * Compose tests that save a fiscal device through SettingsScreen's Устройства tab and then work it
 * from FiscalDeviceScreen against a FiscalDeviceStub, checking the texts the stub records as
 * printed. configureInSettingsThenOpenScreen swaps the content from settings to the device screen
 * with a state flag, so the screen starts after the settings were saved. Each stub goes into
 * device and is closed after the test, and the @Before step clears the view-model factory's static
 * instance. Tests that type into the cash dialog override the size with NARROW.
 */
package com.lanlavo.fastpos.ui.screens

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.FiscalDevicePreferences
import com.lanlavo.fiscal.FiscalBrand
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.fiscal.FiscalDeviceStub

/** The fiscal device configured in the settings' Устройства tab, then worked from FiscalDeviceScreen, on the device stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
class FiscalDeviceScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Stays null in tests that start no stub; stopDevice then skips closing.
     */
    private var device: FiscalDeviceStub? = null

    // The activity's default factory builds an AndroidViewModel with the Application that
    // AndroidViewModelFactory.getInstance kept statically from the first test; each test has its own.
    @Before
    fun forgetEarlierTestsApplication() {
        // Reflection on the factory's private static field; setting it to null makes the next
        // lookup build a factory around this test's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }

    @After
    fun stopDevice() {
        device?.close()
    }

    /**
     * Same pattern as elsewhere: the main looper is idled on every poll, for up to 15 s.
     */
    private fun awaitText(text: String) =
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }

    /**
     * Replacement rather than input, so a field that already holds text ends up with exactly the
     * given value.
     */
    private fun typeInto(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /** Saves [brand]'s [model] at the stand-in (LAN, the default) in the settings' Устройства tab, then opens the screen. */
    private fun configureInSettingsThenOpenScreen(brand: FiscalBrand, model: String): FiscalDeviceStub {
        // It is stored in device before any step can fail, so @After still closes it.
        val stub = FiscalDeviceStub(brand).also { device = it }
        // Flipping this flag recomposes the content from the settings screen to the device screen.
        var onScreen by mutableStateOf(false)
        rule.setContent {
            val navController = rememberNavController()
            if (onScreen) FiscalDeviceScreen(navController) else SettingsScreen(navController, onThemeModeChanged = {})
        }
        rule.onNodeWithText("Устройства").performClick()
        // performScrollTo brings entries below the fold into view before they are clicked.
        rule.onNodeWithText(brand.displayName).performScrollTo().performClick()
        rule.onNodeWithText("Модел").performScrollTo().performClick()
        rule.onNodeWithText(model).performClick()
        rule.onNode(hasSetTextAction() and hasText("IP адрес[:порт]")).performScrollTo()
        typeInto("IP адрес[:порт]", "127.0.0.1:${stub.port}")
        rule.onNodeWithText("Запази фискално устройство").performScrollTo().performClick()
        awaitText("Фискалното устройство е запазено.")
        onScreen = true
        // The serial number comes from the stub, so seeing it shows that the screen read the saved
        // configuration and reached the device.
        awaitText("Сериен номер: ${stub.serialNumber}")
        return stub
    }

    // Typing in a dialog's text field never gets idle under Robolectric in windows wider than 320dp
    // (robolectric/robolectric#8460): the tests that type a cash amount run in a narrow window.
    @Test
    @Config(qualifiers = NARROW)
    fun datecsXReportZReportAfterItsConfirmAndCashInReachTheDevice() {
        val stub = configureInSettingsThenOpenScreen(FiscalBrand.DATECS, "FP-700X")
        rule.onNodeWithText("X отчет").performClick()
        awaitText("X отчет: OK")

        rule.onNodeWithText("Z отчет").performClick()
        rule.waitForIdle()
        assertEquals(listOf("X ОТЧЕТ"), stub.printed.toList())
        rule.onNodeWithText("Да").performClick()
        awaitText("Z отчет: OK")

        rule.onNodeWithText("Служебен внос/износ").performClick()
        typeInto("Сума", "12,50")
        rule.onNodeWithText("Внос").performClick()
        awaitText("Служебен внос: OK")
        assertEquals(listOf("X ОТЧЕТ", "Z ОТЧЕТ", "СЛУЖЕБЕН ВНОС 12.5"), stub.printed.toList())
    }

    @Test
    fun tremolConfiguredTheSameWayPrintsAnXReport() {
        val stub = configureInSettingsThenOpenScreen(FiscalBrand.TREMOL, "M20")
        rule.onNodeWithText("X отчет").performClick()
        awaitText("X отчет: OK")
        assertEquals(listOf("X ОТЧЕТ"), stub.printed.toList())
    }

    @Test
    @Config(qualifiers = NARROW)
    fun aCashAmountThatIsNotANumberIsRefused() {
        // No device is configured in this test, so the refusal comes before any device is reached.
        rule.setContent { FiscalDeviceScreen(rememberNavController()) }
        rule.onNodeWithText("Служебен внос/износ").performClick()
        typeInto("Сума", "12лв")
        rule.onNodeWithText("Износ").performClick()
        awaitText("Невалидна сума.")
    }

    private companion object {
        const val NARROW = "w320dp-h640dp-xhdpi"
    }

    @Test
    fun aDeviceSavedWithoutTheLaterKeysIsStillTheConfiguredDevice() {
        // The stub must be running first, because its port goes into the stored JSON.
        val stub = FiscalDeviceStub(FiscalBrand.TREMOL).also { device = it }
        // As an older version stored it: no display name, operator or bridge keys.
        AppUserPreferences.putString(
            ApplicationProvider.getApplicationContext(),
            FiscalDevicePreferences.PREF_FISCAL_DEVICE_JSON,
            """{"brand":"TREMOL","model_id":"tremol_m20","communication_type":"LAN","address":"127.0.0.1:${stub.port}"}""",
        )
        // The screen reads the stored configuration at start; the serial number shows it connected
        // with only these keys.
        rule.setContent { FiscalDeviceScreen(rememberNavController()) }
        awaitText("Сериен номер: ${stub.serialNumber}")
    }

    @Test
    fun withNoDeviceConfiguredTheScreenSaysSo() {
        // Nothing is stored under the device key, and no stub runs.
        rule.setContent { FiscalDeviceScreen(rememberNavController()) }
        awaitText("Няма настроено фискално устройство.")
    }
}
