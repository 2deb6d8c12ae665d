/*
 * Builds the Compose card shown for one alert in a lazy list. Invoke looks up the alert at the
 * given index in the list supplied at construction and picks an accent colour from its severity.
 * It then lays out the category label above the detail text inside a rounded card.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.model.SecurityAlert
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.components.severityColor
import com.pririnix.sentinel.ui.theme.HyperPalette

// Renders one alert of the dashboard list as a card.
class DashboardItemContent(
    private val items: List<SecurityAlert>,
    private val palette: HyperPalette,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie in 0 until items.size, otherwise this throws
        // IndexOutOfBoundsException, so it must come from the same list passed at construction.
        val alert = items[index]
        // The accent colour is applied only to the category label; the detail uses the palette's
        // primary text colour.
        val accentColor = severityColor(alert.severity)

        HyperCard(
            cornerRadius = 20.dp,
            padding = 13.dp,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the column the row's remaining width, so long text wraps within
                // the card.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = alert.category.labelVi,
                        style = MaterialTheme.typography.labelMedium,
                        color = accentColor,
                    )
                    // Detail is capped at two lines with an ellipsis, keeping each card's height
                    // bounded.
                    Text(
                        text = alert.detail,
                        style = MaterialTheme.typography.bodySmall,
                        color = palette.textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
