/*
 * Shows an offline MAC OUI lookup card: a single-line field bound to queryState and, when a result
 * is present, a badge with the vendor and the category's labelVi text. The field only writes
 * queryState, and the result is a constructor value rather than being computed here. To show a
 * changed result, the caller must run the lookup itself and build a new item.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

internal class OuiLookupItem(private val palette: HyperPalette,
                             private val lookupRes: Pair<String, DeviceCategory>?,
                             private val queryState: MutableState<String>): @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        HyperCard {
            Text(text = "Tra cứu Hãng Phần cứng MAC OUI (Offline)", color = palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(value = queryState.value, onValueChange = { queryState.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("MAC / OUI") }, singleLine = true)
            // A null result hides both the spacer and the badge, leaving only the title and the
            // field.
            if (lookupRes != null) {
                // The pair's first value is shown as the vendor and its second as the category.
                val (vendor, cat) = lookupRes
                Spacer(modifier = Modifier.height(8.dp))
                HyperBadge("$vendor • ${cat.labelVi}", HyperColors.HyperBlue)
            }
        }
    }
}
