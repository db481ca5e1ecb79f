package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastpos.testing.ManagerStubRule
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.FiscalDevicePreferences
import com.lanlavo.fastpos.util.OperationPermissions
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The home screen behind the licence gate: the real screen with the activity's view model, against
 * the Manager stand-in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
class LoginAndHomeTest {
    @get:Rule(order = 0)
    val manager = ManagerStubRule()

    // The screens' coroutines resume on the main thread, as on the UI thread in the app: with the
    // rule's default (unconfined) dispatcher a users' load resumed on an IO thread, and after another
    // test in the same sandbox its results did not reach the screen.
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)

    private val prefs get() = manager.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    private val model get() = ViewModelProvider(rule.activity)[OrdersViewModel::class.java]

    @Before
    fun device() {
        // What the licence check leaves behind for an activated device.
        prefs.edit()
            .putString("manager_device_id", "dev-1")
            .putInt("object_id", 1)
            .putString("object_name", "Магазин Център")
            .putInt("user_id", 1)
            .putString("user_name", "Иван Петров")
            .commit()
    }

    @Test
    fun homeShowsTheAllowedTilesAndATileOpensItsRoute() {
        OperationPermissions.storeBlockedControls(prefs, setOf(OperationPermissions.CTRL_DELIVERIES, OperationPermissions.CTRL_INVOICE))
        // A stored fiscal device shows its tile; nothing listens at the address.
        FiscalDevicePreferences.save(
            manager.context,
            FiscalDeviceConfig(FiscalBrand.DATECS, "datecs_fp_700x", FiscalCommunicationType.LAN, "127.0.0.1:1"),
        )
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "orders") {
                composable("orders") { OrdersListScreen(nav, model) {} }
                composable("fiscal_device") { FiscalDeviceScreen(nav) }
            }
        }
        rule.onNodeWithText("POS").assertExists()
        rule.onNodeWithText("Ревизия").assertExists()
        rule.onNodeWithText("Доставка").assertDoesNotExist()
        rule.onNodeWithText("Фактуриране").assertDoesNotExist()

        rule.onNodeWithText("Фискално устройство").performScrollTo().performClick()
        rule.awaitText(FiscalDevicePreferences.load(manager.context)!!.summaryLine())
        assertEquals("fiscal_device", nav.currentDestination?.route)

        // A screen that has no destination in this graph shows the notice instead.
        rule.runOnUiThread { nav.popBackStack() }
        rule.onNodeWithText("Ревизия").performScrollTo().performClick()
        rule.awaitText("В процесс на разработка")
    }

    private fun AndroidComposeTestRule<*, *>.awaitText(text: String) =
        waitUntil(15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}
