/*
 * Shows the LazyColumn placeholder card used when there is no AI report, holding only the
 * explanatory no-report text.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun LazyItemScope.AiAnalysisChatEmptyCard(
    palette: HyperPalette,
) {
        // Passes 18 dp as the padding, where AiAnalysisChatCardItem keeps the default.
        HyperCard(padding = 18.dp) {
                // The text needs a ColumnScope receiver, which this HyperCard content block
                // supplies.
                AiAnalysisChatNoReportText(palette)
        }
}
