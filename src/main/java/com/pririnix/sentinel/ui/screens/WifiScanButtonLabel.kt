/*
 * Button label that reads scanning on each recomposition and shows one of two texts at 12sp.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

class WifiScanButtonLabel(private val scanning: State<Boolean>) {

	@Composable
	operator fun RowScope.invoke() {
		Text(text = if (scanning.value) "Đang quét..." else "Quét AP", fontSize = 12.sp)
	}
}
