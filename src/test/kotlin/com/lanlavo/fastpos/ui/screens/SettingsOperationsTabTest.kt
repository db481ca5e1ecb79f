/*
 * Checks the operations tab of the settings screen on Robolectric in two ways. One test chooses
 * the default POS partner from partners synced from the Manager stub. The other checks that a
 * print-after-save toggle survives a new screen. The screen sits under key(screen), so raising
 * screen disposes it and composes a fresh one, which reads its values from storage again.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.testing.ManagerStubRule
import com.lanlavo.fastpos.util.PosPartnerPreferences
import com.lanlavo.fastpos.util.PrintOnSaveChannels
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings screen's Операции tab: the default POS partner and the print-after-save toggles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
class SettingsOperationsTabTest {
    @get:Rule
    val manager = ManagerStubRule()

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Compose state used as the key in openOperationsTab; every increment builds a new
     * SettingsScreen.
     */
    private var screen by mutableIntStateOf(0)

    private fun openOperationsTab() {
        rule.setContent { key(screen) { SettingsScreen(rememberNavController(), onThemeModeChanged = {}) } }
        rule.onNodeWithText("Операции").performClick()
    }

    // The search dialog's focused text field never gets idle under Robolectric in windows wider
    // than 320dp (robolectric/robolectric#8460): this test runs in a narrow window.
    @Test
    @Config(qualifiers = "w320dp-h640dp-xhdpi")
    fun defaultPosPartnerIsPickedThroughTheSearchDialogFromTheManagersPartners() {
        // The partners reach the offline cache through the full sync against the Manager stand-in.
        runBlocking { OfflineRepository.get(manager.context).runFullSync(objectId = 1, userId = 1) }

        openOperationsTab()
        // Opens the partner search dialog over the synced partners.
        rule.onNodeWithContentDescription("Избери").performClick()
        rule.onNodeWithText("Ресторант Лоза ЕООД").performScrollTo().performClick()

        // After the pick, the chosen name is shown on the tab.
        rule.onNodeWithText("Ресторант Лоза ЕООД").assertExists()
        // The pick is stored as partner id 3 together with its name.
        assertEquals(3, PosPartnerPreferences.readDefaultPartnerId(manager.context))
        assertEquals("Ресторант Лоза ЕООД", PosPartnerPreferences.readDefaultPartnerName(manager.context))
    }

    @Test
    fun printOnSaveToggleIsKeptAcrossANewScreen() {
        // The sale entry's position in the print items; the tab's printer toggles follow that
        // order, so the index selects the sale's switch.
        val sale = PrintOnSaveChannels.getOperationPrintItems().indexOfFirst { it.first == "print_on_save_sale" }
        openOperationsTab()
        // A lambda, so every call looks the node up again in the current composition.
        val saleThermal = { rule.onAllNodes(isToggleable() and hasText("Принтер"))[sale] }
        // The switch is off by default, and one click turns it on.
        saleThermal().performScrollTo().assertIsOff().performClick()

        // The new screen needs the tab chosen again before the switch can be found.
        screen++
        rule.onNodeWithText("Операции").performClick()

        saleThermal().performScrollTo().assertIsOn()
        // The setting is stored, not only held in the screen's state.
        assertTrue(PrintOnSaveChannels.isThermalPrintOnSaveToggleEnabled(manager.context, "print_on_save_sale"))
    }
}
