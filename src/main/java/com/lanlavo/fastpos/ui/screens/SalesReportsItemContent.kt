/*
 * Builds lazy-list item content that shows each document number and its sale rows as a summary
 * card.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

fun SalesReportsItemContent(
    items: List<Map.Entry<Int, List<SaleOrderUiModel>>>,
    navController: NavController
): @Composable LazyItemScope.(index: Int) -> Unit = { index: Int ->
    val (docNum, items_) = items[index]

    SaleSummaryCard(
        docNum,
        items_,
        {
            // Tapping a card opens that document's detail route, e.g. document 42 gives
            // order_detail/42.
            navController.navigate("order_detail/$docNum")
        }
    )
}
