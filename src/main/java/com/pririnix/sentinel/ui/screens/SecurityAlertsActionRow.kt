/*
 * Lays out a full-width row of two equal-width buttons for the alerts list. One calls
 * acknowledgeAllAlerts on model.repo and the other calls clearAlerts, with no confirmation step
 * between the tap and the repository call.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.ui.MainViewModel

internal class SecurityAlertsActionRow(private val model: MainViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // remember(model) keeps the same click lambda while the view model instance is
            // unchanged, so the button is not handed a new callback on every recomposition.
            val acknowledgeAll = remember(model) { { model.repo.acknowledgeAllAlerts() } }
            // weight(1f) on both buttons splits the row width evenly after the 8 dp gap.
            FilledTonalButton(
                onClick = acknowledgeAll,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
                content = { Text("Đã đọc tất cả") }
            )
            val clearAlerts = remember(model) { { model.repo.clearAlerts() } }
            OutlinedButton(
                onClick = clearAlerts,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
                content = { Text("Xóa tất cả") }
            )
        }
    }
}
