/*
 * Tests the licence gate of MainActivity against ManagerStubRule's loopback Manager. Each test
 * prepares the settings and launches the activity through startApp. It then waits for gate texts
 * with awaitText, which runs the paused main looper on every check. It counts the stub's
 * api/device/resolve requests to know how many licence checks reached the Manager, and tearDown
 * closes the activity after every test.
 */
package com.lanlavo.fastpos

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.lanlavo.fastpos.testing.ManagerStubRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start: MainActivity's licence gate against the Manager stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
class LicenseGateStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val manager = ManagerStubRule()

    /**
     * A getter, so the stub is read from the rule when used, after the rule has set it up.
     */
    private val stub get() = manager.stub
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
    }

    private fun resolveCalls() = stub.requests.count { it.path == "api/device/resolve" }

    @Test
    fun withoutManagerAddressTheGateShowsTheConnectionTabAndChecksTheSavedAddress() {
        startApp(withAddress = false)
        rule.onNodeWithText("Manager IP адрес").assertIsDisplayed()
        rule.onNodeWithText("Връзка").assertIsDisplayed()
        // With no saved IP the gate makes no licence request at all.
        assertEquals(0, resolveCalls())

        // Each field is found by its label together with the set-text action, which picks the
        // editable node.
        rule.onNode(hasSetTextAction() and hasText("Manager IP адрес")).performTextReplacement(stub.host)
        rule.onNode(hasSetTextAction() and hasText("Manager порт")).performTextReplacement("${stub.port}")
        rule.onNodeWithText("Запази").performClick()
        // performScrollTo runs first, since the button can sit below the visible part of the
        // 360dp-high screen.
        rule.onNodeWithText("Провери отново").performScrollTo().performClick()
        rule.awaitText(REFUSAL)
        assertEquals(1, resolveCalls())
    }

    @Test
    fun theStandInRefusesAndTheBlockedCardChecksAgain() {
        startApp()
        rule.awaitText("Достъпът е блокиран")
        rule.onNodeWithText(REFUSAL).assertIsDisplayed()
        assertEquals(1, resolveCalls())

        rule.onNodeWithText("Провери отново").performClick()
        rule.waitUntil(10_000) {
            // Robolectric's paused main looper runs posted work only when idled, so each check
            // drives it before counting.
            shadowOf(Looper.getMainLooper()).idle()
            resolveCalls() == 2
        }
        rule.awaitText(REFUSAL)
    }

    @Test
    fun anUnreachableManagerBlocksWithTheConnectivityMessageAndSettingsOpenOnTheConnectionTab() {
        val host = stub.host
        // Closing the stub before launch leaves its address saved but nothing listening, so the
        // licence request fails to connect.
        stub.close()
        startApp()
        rule.awaitText("Достъпът е блокиран")
        rule.onNode(hasText("Failed to connect", substring = true)).assertIsDisplayed()

        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("Manager IP адрес").assertIsDisplayed()
        // The host field still holds the saved host of the closed stub.
        rule.onNode(hasSetTextAction() and hasText(host)).assertIsDisplayed()
    }

    /** Starts MainActivity; the stand-in rule has set the address, which [withAddress] = false removes. */
    private fun startApp(withAddress: Boolean = true) {
        val context = manager.context
        // A real device has an ANDROID_ID, which the licence request carries.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        if (!withAddress) {
            // Only manager_ip is removed; the port stays as the rule saved it.
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().remove("manager_ip").commit()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private companion object {
        const val REFUSAL = "Устройството няма валиден лиценз за FastPOS."

        fun ComposeTestRule.awaitText(text: String) {
            waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
