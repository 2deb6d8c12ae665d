/*
 * Renders one row of a lazy list of router profiles. It looks up the profile at the given index
 * and shows RouterProfileCardContent inside a HyperCard with 20dp corners and 14dp padding. The
 * view model, palette, device-open callback and shared busy state are passed through unchanged.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.model.RouterProfile
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

class RoutersAndSitesItemContent(private val items: List<RouterProfile>, private val vm: MainViewModel, private val palette: HyperPalette, private val onOpenDevice: (String) -> Unit, private val mtRestBusy: State<Boolean>) {

	@Composable
	operator fun LazyItemScope.invoke(index: Int) {
		// The index must be within items; an index outside that range throws.
		val profile = items[index]
		HyperCard(cornerRadius = 20.dp, padding = 14.dp) {
			RouterProfileCardContent(model = vm, profile = profile, palette = palette, onOpenDevice = onOpenDevice, mtRestBusy = mtRestBusy)
		}
	}
}
