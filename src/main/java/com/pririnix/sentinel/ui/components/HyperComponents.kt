/*
 * Provides the reusable Compose widgets the screens are built from, plus plain helpers for byte
 * sizes, timestamps and risk or severity colours. Most widgets read the current palette from
 * LocalHyperPalette during composition and only report user actions back through callback lambdas,
 * so selection and toggle state stay with the caller. Both public cards go through one private
 * surface builder, which decides whether the card is clickable. HyperBadge is reused by RiskBadge
 * and the header. formatBytes feeds the header's speed readout, and riskColor feeds RiskBadge.
 */
package com.pririnix.sentinel.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.AlertSeverity
import com.pririnix.sentinel.model.RiskLevel
import com.pririnix.sentinel.model.TrafficSample
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.LocalHyperPalette

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared building blocks of every screen. Colours come from LocalHyperPalette (surfaces, text)
 * and HyperColors (brand and state), so light and dark themes follow NetSentinelTheme.
 */

/** The common card body: a bordered surface, clickable only when onClick is given. */
@Composable
private fun HyperCardSurface(
    modifier: Modifier,
    cornerRadius: Dp,
    padding: Dp,
    border: Color,
    onClick: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit
) {
    val palette = LocalHyperPalette.current
    val shape = RoundedCornerShape(cornerRadius)
    // fillMaxWidth and clip come before clickable is added, so the ripple and touch area are cut
    // to the rounded shape, and the caller's modifier stays first in the chain.
    val base = modifier.fillMaxWidth().clip(shape)
    // Adding clickable only when onClick is non-null means a plain card exposes no click semantics
    // or ripple.
    Surface(
        modifier = if (onClick != null) base.clickable(onClick = onClick) else base,
        shape = shape,
        color = palette.surface,
        border = BorderStroke(1.dp, border)
    ) {
        // Padding sits inside the surface, so the border and background reach the card edge while
        // the content is inset.
        Column(Modifier.padding(padding), content = content)
    }
}

@Composable
fun HyperCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 22.dp,
    padding: Dp = 16.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Uses the palette's neutral border. Only HyperSurfaceCard substitutes an accent.
    HyperCardSurface(modifier, cornerRadius, padding, LocalHyperPalette.current.border, onClick, content)
}

/** A card whose border takes the accent colour when one is given. */
@Composable
fun HyperSurfaceCard(
    accent: Color? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The accent is drawn at 55% alpha, so an opaque red becomes a translucent red border. With no
    // accent, the border falls back to the neutral palette border. Corner 18 dp and padding 14 dp
    // are fixed here, and callers cannot pass a modifier.
    val border = accent?.copy(alpha = 0.55f) ?: LocalHyperPalette.current.border
    HyperCardSurface(Modifier, 18.dp, 14.dp, border, onClick, content)
}

@Composable
fun HyperBadge(text: String, color: Color) {
    // RoundedCornerShape(50) means 50 percent corners, which makes a pill. The fill is the text
    // colour at 14% alpha, so the label stays readable on its own tint.
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.14f)) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1
        )
    }
}

@Composable
fun RiskBadge(risk: RiskLevel) {
    // The label comes from labelVi and the colour from riskColor below, so changing the mapping
    // there recolours every risk badge.
    HyperBadge(risk.labelVi, risk.riskColor())
}

@Composable
fun HyperSectionTitle(title: String, trailing: String? = null, onTrailingClick: (() -> Unit)? = null) {
    val palette = LocalHyperPalette.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title take the remaining width, which keeps the trailing element
        // pinned to the right end.
        Text(
            title, modifier = Modifier.weight(1f), color = palette.textPrimary,
            style = MaterialTheme.typography.titleMedium
        )
        if (trailing != null) {
            // Trailing text with a click handler becomes a blue text button, and without one it is
            // plain secondary text. With no trailing text, nothing is drawn on the right.
            if (onTrailingClick != null) {
                TextButton(onClick = onTrailingClick) { Text(trailing, color = HyperColors.HyperBlue, fontSize = 13.sp) }
            } else {
                Text(trailing, color = palette.textSecondary, fontSize = 13.sp)
            }
        }
    }
}

@Composable
fun HyperSegmentedTabs(items: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val palette = LocalHyperPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.surfaceSubtle)
            .padding(3.dp)
    ) {
        // Every item gets equal weight, so the tabs split the width evenly. selected is only
        // compared to each index, so a value outside the list leaves no tab highlighted.
        items.forEachIndexed { index, label ->
            val isSelected = index == selected
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (isSelected) palette.surface else Color.Transparent)
                    .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(index) })
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    color = if (isSelected) HyperColors.HyperBlue else palette.textSecondary,
                    fontSize = 13.sp, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
fun HyperChip(
    text: String,
    active: Boolean,
    icon: ImageVector? = null,
    activeColor: Color = HyperColors.HyperBlue,
    onClick: () -> Unit
) {
    val palette = LocalHyperPalette.current
    FilterChip(
        selected = active,
        onClick = onClick,
        label = { Text(text, fontSize = 12.sp) },
        leadingIcon = icon?.let { { Icon(it, contentDescription = null, modifier = Modifier.size(16.dp)) } },
        colors = FilterChipDefaults.filterChipColors(
            labelColor = palette.textSecondary,
            iconColor = palette.textMuted,
            selectedContainerColor = activeColor.copy(alpha = 0.16f),
            selectedLabelColor = activeColor,
            selectedLeadingIconColor = activeColor
        )
    )
}

@Composable
fun HyperButton(text: String, icon: ImageVector, isPrimary: Boolean, onClick: () -> Unit) {
    // One shared content lambda is used by both button styles, so the icon, gap and bold text look
    // identical whichever style isPrimary picks.
    val label: @Composable () -> Unit = {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, fontWeight = FontWeight.SemiBold)
    }
    if (isPrimary) {
        Button(onClick = onClick, shape = RoundedCornerShape(12.dp)) { label() }
    } else {
        OutlinedButton(onClick = onClick, shape = RoundedCornerShape(12.dp)) { label() }
    }
}

/** A switch-like tile: clicking anywhere on it calls onToggle. */
@Composable
fun HyperControlTile(
    title: String,
    subtitle: String,
    icon: ImageVector,
    isActive: Boolean,
    activeColor: Color,
    modifier: Modifier = Modifier,
    onToggle: () -> Unit
) {
    val palette = LocalHyperPalette.current
    val shape = RoundedCornerShape(20.dp)
    Surface(
        modifier = modifier
            .clip(shape)
            .toggleable(value = isActive, role = Role.Switch, onValueChange = { onToggle() }),
        shape = shape,
        color = if (isActive) activeColor.copy(alpha = 0.12f) else palette.surface,
        border = BorderStroke(1.dp, if (isActive) activeColor.copy(alpha = 0.45f) else palette.border)
    ) {
        Column(Modifier.padding(14.dp)) {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(if (isActive) activeColor else palette.surfaceSubtle),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    icon, contentDescription = null, modifier = Modifier.size(20.dp),
                    tint = if (isActive) Color.White else palette.textMuted
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(title, color = palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(
                subtitle, color = if (isActive) activeColor else palette.textSecondary, fontSize = 11.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Received (emerald) and sent (indigo) bytes per second, both on one scale. */
@Composable
fun HyperTrafficSparkline(data: List<TrafficSample>, modifier: Modifier = Modifier) {
    val palette = LocalHyperPalette.current
    Canvas(modifier) {
        // The baseline is drawn before the size check, so the chart still shows its axis with zero
        // or one sample.
        drawLine(palette.border, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 2f)
        // A single sample cannot form a segment, and it would make data.size - 1 in the step
        // calculation zero.
        if (data.size < 2) return@Canvas
        // One maximum across both series keeps rx and tx on the same scale; peaks of 800 rx and
        // 200 tx give max 800. coerceAtLeast(1) prevents division by zero when every sample is
        // zero, and both lines then lie flat on the baseline.
        val max = data.maxOf { maxOf(it.rxBytesPerSec, it.txBytesPerSec) }.coerceAtLeast(1L).toFloat()
        // Samples are spaced evenly, with the first at x 0 and the last at the full width; 5
        // samples on 400 px give a step of 100.
        val step = size.width / (data.size - 1)
        fun line(value: (TrafficSample) -> Long, color: Color) {
            val path = Path()
            data.forEachIndexed { i, s ->
                val x = i * step
                // Canvas y grows downward, so the value is inverted: max maps to the top and zero
                // to the bottom. A value of 200 against max 800 on a 100 px height gives y 75.
                val y = size.height * (1f - value(s) / max)
                // The first point starts the path and each later point extends it, producing one
                // polyline per series.
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, color, style = Stroke(width = 4f))
        }
        // Received is drawn first, so the sent line is painted over it wherever the two overlap.
        line({ it.rxBytesPerSec }, HyperColors.HyperEmerald)
        line({ it.txBytesPerSec }, HyperColors.HyperIndigo)
    }
}

@Composable
fun HyperIslandHeader(
    title: String,
    subtitle: String,
    vpnActive: Boolean,
    collectorActive: Boolean,
    rxSpeed: Long,
    txSpeed: Long,
    darkTheme: Boolean,
    onToggleDarkTheme: () -> Unit
) {
    val palette = LocalHyperPalette.current
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        shape = RoundedCornerShape(24.dp),
        color = palette.surface,
        border = BorderStroke(1.dp, palette.border)
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted column takes the space left by the theme button, and single-line
                // ellipsis keeps a long subtitle from wrapping.
                Column(Modifier.weight(1f)) {
                    Text(title, color = palette.textPrimary, style = MaterialTheme.typography.headlineSmall, maxLines = 1)
                    Text(subtitle, color = palette.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = onToggleDarkTheme) {
                    // Shows the icon of the mode the button switches to: the light icon while the
                    // dark theme is on, and the dark icon otherwise.
                    Icon(
                        if (darkTheme) Icons.Rounded.LightMode else Icons.Rounded.DarkMode,
                        contentDescription = "Đổi giao diện sáng/tối",
                        tint = palette.textSecondary
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each badge is coloured only when its flag is on. When the flag is off, it uses
                // the muted text colour.
                HyperBadge(
                    if (vpnActive) "VPN: Bật" else "VPN: Tắt",
                    if (vpnActive) HyperColors.HyperEmerald else palette.textMuted
                )
                HyperBadge(
                    if (collectorActive) "Collector: Bật" else "Collector: Tắt",
                    if (collectorActive) HyperColors.HyperIndigo else palette.textMuted
                )
                // The weighted spacer pushes the speed readout to the right end of the row.
                Spacer(Modifier.weight(1f))
                // Both speeds pass through formatBytes with a per-second suffix, so 1536 received
                // shows as 1.5 KB/s. The monospace font keeps the digits from shifting width as
                // values change.
                Text(
                    "↓${formatBytes(rxSpeed)}/s ↑${formatBytes(txSpeed)}/s",
                    color = palette.textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1
                )
            }
        }
    }
}

/** The floating tab bar; the packet tab carries the count of unacknowledged alerts. */
@Composable
fun HyperCapsuleBottomBar(current: MainNavTab, unackedAlerts: Int, onSelect: (MainNavTab) -> Unit) {
    val palette = LocalHyperPalette.current
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        shape = RoundedCornerShape(50),
        color = palette.navCapsule,
        border = BorderStroke(1.dp, palette.border),
        shadowElevation = 6.dp
    ) {
        Row(Modifier.padding(horizontal = 6.dp, vertical = 6.dp)) {
            // Creates one equally weighted cell per MainNavTab entry in declaration order, so
            // adding an enum entry adds a tab.
            MainNavTab.entries.forEach { tab ->
                val isSelected = tab == current
                val color = if (isSelected) HyperColors.HyperBlue else palette.textMuted
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(50))
                        .background(if (isSelected) HyperColors.HyperBlue.copy(alpha = 0.12f) else Color.Transparent)
                        .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(tab) })
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    BadgedBox(badge = {
                        if (tab == MainNavTab.PACKETS && unackedAlerts > 0) Badge { Text("$unackedAlerts") }
                    }) {
                        Icon(tab.icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
                    }
                    Text(
                        tab.label, color = color, fontSize = 10.5.sp, maxLines = 1,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

/** 1024-based units with one decimal above bytes, e.g. 1536 -> "1.5 KB". */
fun formatBytes(bytes: Long): String {
    // Values below 1024, including zero and negatives, are returned as whole bytes with no
    // decimal.
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    // Divides by 1024 until the value drops under 1024 or the last unit is reached, so TB is the
    // ceiling. For example, 5·1024³ bytes is 5242880 KB, then 5120 MB, then 5 GB, giving "5.0 GB".
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    // Locale.US fixes the decimal separator as a point, so the output does not switch to a comma
    // under other device locales.
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}

fun formatTimestamp(epochMs: Long): String =
    SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault()).format(Date(epochMs))

/**
 * The when has no else branch, so adding a RiskLevel entry will not compile until it is mapped
 * here. CRITICAL and HIGH share crimson.
 */
fun RiskLevel.riskColor(): Color = when (this) {
    RiskLevel.CRITICAL, RiskLevel.HIGH -> HyperColors.HyperCrimson
    RiskLevel.MEDIUM -> HyperColors.HyperAmber
    RiskLevel.LOW -> HyperColors.HyperBlue
    RiskLevel.SAFE -> HyperColors.HyperEmerald
}

/**
 * Like riskColor, this when is exhaustive without else, so a new AlertSeverity entry must be given
 * a colour here. CRITICAL and HIGH again share crimson.
 */
fun severityColor(severity: AlertSeverity): Color = when (severity) {
    AlertSeverity.CRITICAL, AlertSeverity.HIGH -> HyperColors.HyperCrimson
    AlertSeverity.WARNING -> HyperColors.HyperAmber
    AlertSeverity.INFO -> HyperColors.HyperBlue
}
