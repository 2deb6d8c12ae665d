/*
 * Renders a fixed set of protocol names as chips and keeps the current choice in a caller-owned
 * MutableState, so a click here recomposes any other UI that reads that same state.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Horizontally scrollable row of protocol filter chips; selecting one stores it in selectedProto.
@Composable
internal fun ProtocolFilterItem(
    selectedProto: MutableState<String>,
) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The chip labels are also the stored values, so any code that matches on selectedProto
        // must use these exact strings, such as "ALL" or "RISK".
        for (proto in listOf("ALL", "RISK", "DNS", "TLS", "HTTP", "TCP", "UDP", "SYSLOG", "NETFLOW")) {
            val selected = selectedProto.value == proto
            // Keyed on proto so each chip keeps the same click lambda across recompositions.
            val onClick = remember(proto) {
                { selectedProto.value = proto }
            }
            FilterChip(
                selected = selected,
                onClick = onClick,
                label = { Text(proto) },
                shape = RoundedCornerShape(percent = 50),
            )
        }
    }
}
