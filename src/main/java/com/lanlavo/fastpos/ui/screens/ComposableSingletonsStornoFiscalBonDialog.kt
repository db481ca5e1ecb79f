/*
 * Holds fixed Compose lambdas, each showing one Bulgarian text label or a small progress spinner,
 * for a dialog that reverses a fiscal receipt. They serve as label, placeholder, indicator and
 * button content. As top-level values they are created once, and none reads state.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val `fiscalMemoryNumber`: @Composable () -> Unit = {
	Text("Номер на фиск. памет")
}

internal val `chetene`: @Composable () -> Unit = {
	Text("Четене от ФУ…")
}

/**
 * The 12 dp end padding keeps this 20 dp spinner apart from whatever follows it in a row.
 */
internal val `progressIndicator`: @Composable () -> Unit = {
	CircularProgressIndicator(
		modifier = Modifier
			.padding(start = 0.dp, top = 0.dp, end = 12.dp, bottom = 0.dp)
			.size(20.dp),
		strokeWidth = 2.dp
	)
}

internal val `nomerNaFu`: @Composable () -> Unit = {
	Text("Номер на ФУ")
}

/**
 * The digit counts in these hints are display text only; nothing here checks input length.
 */
internal val `operatorCode`: @Composable () -> Unit = {
	Text("Код на оператор (4 цифри от УНП)")
}

internal val `salesNumber`: @Composable () -> Unit = {
	Text("Номер на продажбата (7 цифри от УНП)")
}

internal val `cashReceiptNumber`: @Composable () -> Unit = {
	Text("Номер на касовата бележка (глобален № от бона)")
}

internal val `reasonLabel`: @Composable () -> Unit = {
	Text("Причина за сторното")
}

internal val `dateTimeLabel`: @Composable () -> Unit = {
	Text("Дата и час на бележката")
}

/**
 * A format hint only (day.month.year hour:minute); no parsing happens here.
 */
internal val `datePattern`: @Composable () -> Unit = {
	Text("ДД.ММ.ГГГГ ЧЧ:ММ")
}

/**
 * These three take a RowScope receiver, matching Material3 button content slots, unlike the plain
 * labels above.
 */
internal val `refreshButtonText`: @Composable RowScope.() -> Unit = {
	Text("Обнови номера на ФУ от устройството")
}

internal val `cancelButtonText`: @Composable RowScope.() -> Unit = {
	Text("Отказ")
}

internal val `confirmButtonText`: @Composable RowScope.() -> Unit = {
	Text("Потвърди")
}
