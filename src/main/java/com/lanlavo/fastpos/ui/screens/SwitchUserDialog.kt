/*
 * Draws a two-step modal dialog driven entirely by a shared SwitchUserDialogState, and draws
 * nothing while state.show is false. The title and both buttons switch on state.step, and the body
 * is handed to UserLoginFlow with the same state, prefs, view model, context and scope. In the
 * credential step the confirm button passes state.credential to applyUserLogin with a callback
 * that hides the dialog. While state.applying is true, dismissing, going back and resubmitting are
 * all blocked. The dialog only closes by setting state.show to false, so the caller must keep the
 * same state object across recompositions.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
fun SwitchUserDialog(
    state: SwitchUserDialogState,
    prefs: SharedPreferences,
    viewModel: OrdersViewModel,
    context: Context,
    scope: CoroutineScope
) {
    if (!state.show) return

    // Outside taps and the back gesture are ignored while a login is applying, so the dialog
    // cannot vanish mid-request; keying on state rebuilds the lambda only when a different state
    // object is passed.
    val dismiss = remember(state) { { if (!state.applying) state.show = false } }
    // This when must cover every SwitchUserStep, so a new step also needs a title here and a
    // branch in each button block below.
    val title = when (state.step) {
        SwitchUserStep.SELECT_USER -> "Смяна на потребител"
        SwitchUserStep.ENTER_CREDENTIAL -> "Потвърждение"
    }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(title) },
        text = {
            UserLoginFlow(
                state,
                prefs,
                viewModel,
                context,
                scope,
                active = state.show,
                onSuccess = remember(state) { { state.show = false } }
            )
        },
        confirmButton = {
            when (state.step) {
                SwitchUserStep.SELECT_USER -> {
                    TextButton(
                        onClick = remember(state) { { proceedToUserLoginCredential(state) } },
                        enabled = canProceedToUserLoginCredential(state, prefs, false)
                    ) {
                        Text("Напред")
                    }
                }
                SwitchUserStep.ENTER_CREDENTIAL -> {
                    TextButton(
                        onClick = remember(state, prefs, viewModel, context, scope) {
                            {
                                // The click lambda is remembered on all five inputs so it never
                                // holds stale ones, and it reads state.credential when clicked
                                // rather than when it was created.
                                applyUserLogin(
                                    state,
                                    prefs,
                                    viewModel,
                                    context,
                                    scope,
                                    state.credential
                                ) { state.show = false }
                            }
                        },
                        enabled = !state.applying && canSubmitUserLoginCredential(state.credential)
                    ) {
                        // The spinner replaces the plain label only during applying, when the
                        // button is also disabled.
                        if (state.applying) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.size(8.dp))
                            Text("Вход…")
                        } else {
                            Text("Вход")
                        }
                    }
                }
            }
        },
        dismissButton = {
            when (state.step) {
                // Cancel only clears show, so list, selection and credential keep their values for
                // the next opening.
                SwitchUserStep.SELECT_USER -> {
                    TextButton(
                        onClick = remember(state) { { state.show = false } },
                        enabled = !state.applying
                    ) {
                        Text("Отказ")
                    }
                }
                // Back goes to the selection step only when no apply is running, checked both by
                // enabled and inside the lambda.
                SwitchUserStep.ENTER_CREDENTIAL -> {
                    TextButton(
                        onClick = remember(state) {
                            { if (!state.applying) backToUserLoginSelect(state) }
                        },
                        enabled = !state.applying
                    ) {
                        Text("Назад")
                    }
                }
            }
        }
    )
}
