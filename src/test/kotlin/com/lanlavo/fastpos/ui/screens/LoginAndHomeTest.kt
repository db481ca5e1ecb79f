package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastpos.data.network.RetrofitClient
import com.lanlavo.fastpos.testing.ManagerStubRule
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.FiscalDevicePreferences
import com.lanlavo.fastpos.util.OperationPermissions
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.manager.Call
import stubs.manager.Reply

/**
 * Login, the home screen and the user switch behind the licence gate: the real screens with the
 * activity's view model, against the Manager stand-in (users 1 and 2 of object 1, cards 1001 and 1002).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
class LoginAndHomeTest {
    @get:Rule(order = 0)
    val manager = ManagerStubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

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
        lateinit var users: (Call) -> Reply
        users = manager.stub.route("GET", "api/proxy/users/for-object") { usersReply.tryAcquire(15, TimeUnit.SECONDS); users(it) }!!
    }

    // The object's users come back once the list shows it is loading. The screens' coroutines run
    // on the compose rule's unconfined dispatcher, so the reply's state is written on the HTTP
    // thread; written while the list is still being composed the first time, its change is dropped
    // (the recomposer skips state that no composition has read yet) and the list stays loading. In
    // the app the coroutine resumes on the main thread, between frames.
    private val usersReply = Semaphore(0)

    private fun awaitUsersListed() {
        rule.awaitText("Зареждане на потребители…")
        usersReply.release()
        rule.awaitText("Мария Иванова")
    }

    @Test
    fun loginListsTheObjectsUsersRefusesAWrongPasswordAndLogsInOnceWithTheRightOne() {
        var logins = 0
        rule.setContent {
            StartupUserScreen(model, rememberNavController(), { logins++ }, {}, {})
        }
        awaitUsersListed()
        rule.onNodeWithText("Иван Петров").assertExists()

        rule.enterCredential("Мария Иванова", "9999", scroll = true)
        rule.awaitText("Грешна парола или номер на карта.")
        assertEquals(0, logins)

        // The right card's switch is held at the stand-in while Done on the field submits again:
        // that second submit is dropped, not sent as a second switch and applied twice.
        val switches = AtomicInteger()
        val switchReply = Semaphore(0)
        lateinit var switch: (Call) -> Reply
        switch = manager.stub.route("POST", "api/proxy/devices/switch-user") {
            switches.incrementAndGet()
            switchReply.tryAcquire(15, TimeUnit.SECONDS)
            switch(it)
        }!!
        val credential = rule.onNode(hasSetTextAction() and hasText("Парола / Карта №"))
        credential.performTextReplacement("1002")
        rule.onNodeWithText("Вход").performScrollTo().performClick()
        rule.waitUntil(15_000) { switches.get() == 1 }
        credential.performImeAction()
        // A second switch, were one sent, reaches the stand-in in milliseconds: give it a second.
        runCatching { rule.waitUntil(1_000) { switches.get() > 1 } }
        switchReply.release(2)
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            logins > 0 && RetrofitClient.sharedHttpClient().dispatcher.runningCallsCount() == 0
        }
        assertEquals(1, switches.get())
        assertEquals(1, logins)
        assertEquals(2, prefs.getInt("user_id", -1))
        assertEquals("Мария Иванова", prefs.getString("user_name", ""))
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

    // A Compose dialog holding a text field never gets idle under Robolectric at this app's
    // landscape sizes (robolectric/robolectric#8460); of the sizes tried only this one works.
    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    fun switchingUserFromHomeRefusesAWrongPasswordChangesTheUserAndLogoutReturnsToTheLogin() {
        var loggedIn by mutableStateOf(true)
        rule.setContent {
            val nav = rememberNavController()
            if (loggedIn) {
                OrdersListScreen(nav, model) { loggedIn = false }
            } else {
                StartupUserScreen(model, nav, { loggedIn = true }, {}, {})
            }
        }
        rule.awaitText("Магазин Център · Иван Петров")

        rule.onNodeWithContentDescription("Смяна на потребител").performClick()
        awaitUsersListed()
        rule.enterCredential("Мария Иванова", "9999")
        rule.awaitText("Грешна парола или номер на карта.")
        assertEquals(1, prefs.getInt("user_id", -1))

        rule.onNode(hasSetTextAction() and hasText("Парола / Карта №")).performTextReplacement("1002")
        rule.onNodeWithText("Вход").performClick()
        rule.awaitText("Магазин Център · Мария Иванова")
        assertEquals(2, prefs.getInt("user_id", -1))
        assertEquals(2, model.newOrderState.value.currentUserId)

        rule.onNodeWithContentDescription("Изход").performClick()
        rule.awaitText("Изберете потребител")
        awaitUsersListed()
    }

    /** Picks [user] and submits [credential]; [scroll]: the login screen scrolls (the dialog does not). */
    private fun AndroidComposeTestRule<*, *>.enterCredential(user: String, credential: String, scroll: Boolean = false) {
        fun tap(text: String) = onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        tap(user)
        tap("Напред")
        onNode(hasSetTextAction() and hasText("Парола / Карта №")).performTextReplacement(credential)
        tap("Вход")
    }

    private fun AndroidComposeTestRule<*, *>.awaitText(text: String) =
        waitUntil(15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}
