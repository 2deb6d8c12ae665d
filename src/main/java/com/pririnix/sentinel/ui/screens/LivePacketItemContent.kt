/*
 * Renders one row of the live packet list. The invoke operator looks up the record by index and
 * picks an accent color from a priority chain. It then gives HyperCard two things: a click handler
 * built from the item and the shared inspectedPacket state, and a body from LivePacketCardContent.
 * That body shows the accent on the protocol badge, then the time, the endpoints, an optional host
 * or L7 label and an optional threat line.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.PacketAction
import com.pririnix.sentinel.model.PacketProtocol
import com.pririnix.sentinel.model.PacketRecord
import com.pririnix.sentinel.model.RiskLevel
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.components.formatTimestamp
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
        // The index must be inside items, or items[index] throws IndexOutOfBoundsException, so the
        // list's item count must come from this same list.
        val item = items[index]
        // The first matching branch wins, so order matters: a BLOCKED DNS packet is crimson, and a
        // MEDIUM-risk TLS packet is amber. Protocol colors apply only when no block or risk rule
        // matched.
        val accent = when {
            item.action == PacketAction.BLOCKED -> HyperColors.HyperCrimson
            // Comparing weights rather than testing equality makes every level whose weight is at
            // least HIGH's weight crimson.
            item.risk.weight >= RiskLevel.HIGH.weight -> HyperColors.HyperCrimson
            item.risk == RiskLevel.MEDIUM -> HyperColors.HyperAmber
            item.protocol == PacketProtocol.DNS -> HyperColors.HyperCyan
            item.protocol == PacketProtocol.TLS -> HyperColors.HyperEmerald
            item.protocol == PacketProtocol.SYSLOG -> HyperColors.HyperIndigo
            else -> HyperColors.HyperBlue
        }
        // remember(item) keeps one handler instance across recompositions until the record
        // changes, rather than building a new one each pass.
        HyperCard(
            onClick = remember(item) { InspectPacketAction(item, inspectedPacket) },
            padding = 12.dp,
            content = LivePacketCardContent(item, palette, accent)
        )
    }
}

/** Card body: protocol badge in the row's accent and the time, the endpoints, then host or L7 label and any threat. */
private fun LivePacketCardContent(item: PacketRecord, palette: HyperPalette, accent: Color): @Composable ColumnScope.() -> Unit = {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        HyperBadge(item.protocol.name, accent)
        // The time is set in muted monospace so that rows line up.
        Text(formatTimestamp(item.timestampMs), color = palette.textMuted, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
    }
    Text("${item.srcIp}:${item.srcPort} → ${item.dstIp}:${item.dstPort}", color = palette.textPrimary, fontSize = 12.sp,
        fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
    val label = item.hostOrSni.ifBlank { item.l7Summary }
    if (label.isNotBlank()) {
        // hostOrSni is preferred, and l7Summary is used only when it is blank. If both are blank,
        // this line is left out.
        Text(label, color = palette.textSecondary, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    if (item.threatReason.isNotBlank()) {
        // The threat reason is always crimson, whatever the accent, and has no line limit, so long
        // reasons wrap.
        Text(item.threatReason, color = HyperColors.HyperCrimson, fontSize = 11.sp)
    }
}
