/*
 * Shows the startup login card. On entry it loads the object's users into a remembered
 * SwitchUserDialogState. UserLoginFlow draws the current step, and the button row below reads the
 * same state to offer Next, Back and Login, or the settings links. The state's step picks the
 * title and the buttons, and the login goes through applyUserLogin with the typed credential,
 * ending in onLoginSuccess. All moves to the settings are left to the caller's callbacks.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/**
 * The login after the licence gate: the object's users from the Manager, then the chosen user's
 * password or card (UserLoginFlow), confirmed by the Manager's device user switch. When the
 * Manager can't be reached, the connection settings are offered instead of going on.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StartupUserScreen(
    model: OrdersViewModel,
    navController: NavController,
    onLoginSuccess: () -> Unit,
    onOpenConnectionSettings: () -> Unit,
    onOpenFullSettings: () -> Unit,
) {
    val context = LocalContext.current
    // This one private preferences store is remembered so it is not fetched again on each
    // recomposition. The loader, UserLoginFlow, the login call and the Next check all read it.
    val prefs = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // This holds the step, the typed credential, the applying and loading flags, the user list and
    // managerUnreachable. It is shared by the flow and the button row, and it lives only while
    // this screen stays in the composition.
    val state = remember { SwitchUserDialogState() }
    // Loaded on each entry, so coming back from the connection settings asks the new address.
    LaunchedEffect(Unit) { loadLoginUsers(state, scope, prefs, context) }

    // The top bar's settings icon opens the full settings at any step, even while the user list is
    // still loading.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("FastPOS — вход") },
                actions = { IconButton(onClick = onOpenFullSettings, content = startupSettingsIcon) },
            )
        },
    ) { padding ->
        // Scrolls on a low landscape screen, where the list and the buttons don't fit at once.
        Box(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.Center,
        ) {
            // The card takes the full width up to 560dp. On a narrower screen it takes the whole
            // width minus the 16dp padding.
            Card(modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(16.dp)) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The title comes only from the step, so it changes when the flow or the Back
                    // button moves between the two steps.
                    Text(
                        text = when (state.step) {
                            SwitchUserStep.SELECT_USER -> "Изберете потребител"
                            SwitchUserStep.ENTER_CREDENTIAL -> "Потвърждение"
                        },
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The success callback is handed on here too, so a login finished inside the
                    // flow leaves this screen the same way as the Login button.
                    UserLoginFlow(state, prefs, model, context, scope, active = true, onSuccess = onLoginSuccess)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    ) {
                        // The credential step is checked first. Once a user has moved on to it,
                        // the Back and Login buttons show even if managerUnreachable is also set.
                        when {
                            state.step == SwitchUserStep.ENTER_CREDENTIAL -> {
                                // This is disabled while a login is applying, so the step can't
                                // change under a running request.
                                OutlinedButton(
                                    onClick = { backToUserLoginSelect(state) },
                                    enabled = !state.applying,
                                    content = backButtonContent,
                                )
                                // This is enabled only when no login is running and
                                // canSubmitUserLoginCredential accepts the credential, so a double
                                // tap can't start a second login.
                                Button(
                                    onClick = {
                                        applyUserLogin(state, prefs, model, context, scope, state.credential, onLoginSuccess)
                                    },
                                    enabled = !state.applying && canSubmitUserLoginCredential(state.credential),
                                ) {
                                    // While applying, the label changes to show that the login is
                                    // in progress.
                                    Text(if (state.applying) "Вход…" else "Вход")
                                }
                            }
                            // Without the Manager no user can be listed or confirmed: only the
                            // settings lead on.
                            state.managerUnreachable -> {
                                // These two buttons replace Next, because no user can be chosen
                                // without the Manager.
                                OutlinedButton(onClick = onOpenFullSettings, content = settingsButtonContent)
                                Button(onClick = onOpenConnectionSettings, content = connectionSetupButtonContent)
                            }
                            else -> {
                                // Any other failure to list the users (no object, an HTTP error)
                                // may come from the connection settings too.
                                if (!state.loading && state.list.isEmpty()) {
                                    // This shows only after loading has ended with an empty list.
                                    // During the load, or once users are listed, only Next is
                                    // offered.
                                    OutlinedButton(
                                        onClick = onOpenConnectionSettings,
                                        content = connectionSetupSecondaryButtonContent,
                                    )
                                }
                                // Next is enabled through canProceedToUserLoginCredential, with
                                // the user who is already logged in allowed as a choice.
                                Button(
                                    onClick = { proceedToUserLoginCredential(state) },
                                    enabled = canProceedToUserLoginCredential(state, prefs, allowCurrentUser = true),
                                    content = nextButtonContent,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
