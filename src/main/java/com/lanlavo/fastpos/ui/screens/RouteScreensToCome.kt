package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

// Placeholders, for the build only, of the screens that FastPosRoot routes to behind the licence
// gate and that later issues write (the transfer and revision
// wrappers of OrderDocumentScreen). Each has its caller's signature and shows a notice. Whoever
// writes one of these screens, or brings its own file (DeliveryOperationScreen.kt, ...) into the
// build, deletes its placeholder here: a second declaration fails the build, so none stays by mistake.

@Composable
private fun ScreenToCome(title: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("$title: в процес на разработка")
    }
}

@Composable
fun TransferOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1,
) = ScreenToCome("Трансфер")

@Composable
fun RevisionOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1,
) = ScreenToCome("Ревизия")
