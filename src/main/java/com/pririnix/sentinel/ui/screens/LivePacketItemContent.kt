package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.model.PacketAction
import com.pririnix.sentinel.model.PacketProtocol
import com.pririnix.sentinel.model.PacketRecord
import com.pririnix.sentinel.model.RiskLevel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

/** Card for one entry of the live packet list, tinted by action, risk and protocol. */
class LivePacketItemContent(
    private val items: List<PacketRecord>,
    private val inspectedPacket: MutableState<PacketRecord?>,
    private val palette: HyperPalette
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Branches are checked in order and the first match wins, so blocked or risky packets stay
        // crimson whatever their protocol; a HIGH-risk DNS packet is crimson, not cyan.
        val accent = when {
            item.action == PacketAction.BLOCKED -> HyperColors.hyperCrimson
            // Comparing weights makes every level at or above HIGH crimson, not just HIGH itself.
            item.risk.weight >= RiskLevel.HIGH.weight -> HyperColors.hyperCrimson
            item.risk == RiskLevel.MEDIUM -> HyperColors.hyperAmber
            item.protocol == PacketProtocol.DNS -> HyperColors.hyperCyan
            item.protocol == PacketProtocol.TLS -> HyperColors.hyperEmerald
            item.protocol == PacketProtocol.SYSLOG -> HyperColors.hyperIndigo
            else -> HyperColors.hyperBlue
        }
        // Keyed on the record, so the click action is rebuilt only when the record at this index
        // changes.
        HyperCard(
            onClick = remember(item) { InspectPacketAction(item, inspectedPacket) },
            verticalPadding = 12.dp,
            horizontalPadding = 18.dp,
            content = LivePacketCardContent(item, palette, accent)
        )
    }
}
