/*
 * Draws two Compose views: a topology card and a small markdown viewer. The card paints a WAN
 * point, a gateway hub and up to ten non-gateway devices on a Canvas, and adds a scrollable row of
 * tappable device chips that pass the tapped device's IP to onSelectDevice. The markdown viewer
 * strips [RULE:...] tags and uses splitMarkdownBlocks to split the text into code and prose blocks
 * at fence lines. It colors code lines by prefix and renders prose lines as headings, bullets or
 * plain text, with **bold** spans built by StyledInlineText. Apart from the chip row's scroll
 * state, everything is rebuilt from the parameters on each recomposition.
 */
package com.pririnix.sentinel.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.RiskLevel
import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.LocalHyperPalette

import kotlin.math.cos
import kotlin.math.sin

@Composable
fun HyperTopologyMapCard(
    localNet: LocalNetworkSnapshot,
    wan: WanTelemetry,
    devices: List<NetworkDevice>,
    onSelectDevice: (String) -> Unit
) {
    val palette = LocalHyperPalette.current
    // Gateways are left out because the gateway is drawn as the fixed hub; only the first ten
    // remaining devices in list order get a node, and any further devices are not drawn.
    val satellites = devices.filter { !it.isGateway }.take(10)
    HyperCard(padding = 14.dp) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Column {
                Text("Sơ đồ Topology LAN ↔ WAN trực quan", color = palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // A blank gateway IP shows as "—"; the node count covers the whole list, including
                // gateways and devices not drawn.
                Text(
                    "WAN ${wan.publicIp}  ↔  GW ${localNet.gatewayIp.ifBlank { "—" }}  ↔  ${devices.size} nút mạng",
                    color = palette.textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace
                )
            }
            // Counts online devices across the full list, not only the drawn satellites.
            HyperBadge("${devices.count { it.isOnline }} Live", HyperColors.HyperEmerald)
        }

        Spacer(modifier = Modifier.height(10.dp))

        Box(
            Modifier
                .fillMaxWidth()
                .height(190.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (palette.isDark) Color(0xFF0D131D) else Color(0xFFF6F9FE))
        ) {
            // Every position is a fraction of the padded canvas size, so the layout stretches with
            // width while the Box fixes the height at 190dp.
            Canvas(Modifier.fillMaxSize().padding(14.dp)) {
                val w = size.width
                val h = size.height
                val cx = w * 0.5f
                val wanPt = Offset(cx, h * 0.14f)
                val gwPt = Offset(cx, h * 0.48f)
                // The WAN link color reflects DNS integrity: cyan when it is ok, crimson
                // otherwise.
                val wanColor = if (wan.dnsIntegrityOk) HyperColors.HyperCyan else HyperColors.HyperCrimson

                // The link is drawn first so the hub circles drawn later cover its ends.
                drawLine(
                    color = wanColor,
                    start = wanPt, end = gwPt,
                    strokeWidth = 5f, cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f), 0f)
                )

                satellites.forEachIndexed { i, device ->
                    // Spread the satellites on an arc below the gateway, from 0.12π to 0.88π
                    val denom = (satellites.size - 1).coerceAtLeast(1)
                    // Example with 5 satellites: denom is 4, i/4 runs 0, 0.25, 0.5, 0.75, 1,
                    // giving angles 0.12π, 0.31π, 0.5π, 0.69π, 0.88π; sin is positive across this
                    // range, so every node lands below the gateway. A single satellite gets denom
                    // 1 and sits at 0.12π.
                    val angle = Math.PI * (0.12 + (i.toDouble() / denom) * 0.76)
                    // The radii are 42% of width and height, so the angle 0.5π places a node
                    // straight below the hub at 0.48h + 0.42h = 0.90h.
                    val pt = Offset(gwPt.x + (cos(angle) * (w * 0.42f)).toFloat(), gwPt.y + (sin(angle) * (h * 0.42f)).toFloat())

                    // Order decides: untrusted or critical wins over everything, so a high-risk
                    // camera is amber rather than indigo, and an offline device with no other
                    // match is muted.
                    val nodeColor = when {
                        !device.isTrusted || device.riskLevel == RiskLevel.CRITICAL -> HyperColors.HyperCrimson
                        device.riskLevel == RiskLevel.HIGH -> HyperColors.HyperAmber
                        device.category == DeviceCategory.CAMERA_NVR -> HyperColors.HyperIndigo
                        device.category == DeviceCategory.SWITCH_AP -> HyperColors.HyperCyan
                        device.isOnline -> HyperColors.HyperEmerald
                        else -> palette.textMuted
                    }
                    // Each spoke is drawn before its node, then a faint 16px halo and a 9px core.
                    drawLine(color = nodeColor.copy(0.45f), start = gwPt, end = pt, strokeWidth = 3f)
                    drawCircle(nodeColor.copy(0.22f), 16f, pt)
                    drawCircle(nodeColor, 9f, pt)
                }

                // The WAN and gateway circles are painted after the loop so they sit on top of all
                // spokes.
                drawCircle(HyperColors.HyperCyan.copy(0.22f), 20f, wanPt)
                drawCircle(HyperColors.HyperCyan, 12f, wanPt)

                drawCircle(HyperColors.HyperBlue.copy(0.2f), 28f, gwPt)
                // The stroked ring sits between the gateway's halo and its filled core.
                drawCircle(HyperColors.HyperBlue, 20f, gwPt, style = Stroke(width = 4f))
                drawCircle(HyperColors.HyperBlue, 13f, gwPt)
            }

            // The legend badges overlay the canvas corners and are fixed, whether or not such
            // devices are present.
            Row(
                Modifier.align(Alignment.TopStart).padding(10.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                HyperBadge("WAN", HyperColors.HyperCyan)
                HyperBadge("GW", HyperColors.HyperBlue)
            }
            Row(
                Modifier.align(Alignment.TopEnd).padding(10.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                HyperBadge("Cam", HyperColors.HyperIndigo)
                HyperBadge("Lạ/Rủi ro", HyperColors.HyperCrimson)
            }
        }

        // Chips take the first ten devices including gateways, so they can name different devices
        // than the canvas nodes.
        if (devices.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                devices.take(10).forEach { device ->
                    val color = when {
                        !device.isTrusted -> HyperColors.HyperCrimson
                        device.isGateway -> HyperColors.HyperBlue
                        device.category == DeviceCategory.CAMERA_NVR -> HyperColors.HyperIndigo
                        else -> HyperColors.HyperEmerald
                    }
                    // Clipping to the same pill shape keeps the click ripple inside the chip.
                    Surface(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .clickable { onSelectDevice(device.ip) },
                        shape = RoundedCornerShape(50),
                        color = color.copy(0.12f)
                    ) {
                        Text(
                            "${if (device.isGateway) "GW " else ""}${device.ip}",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
    }
}

/**
 * isCode marks text that lay between fence lines; text holds those lines joined by newlines,
 * without the fences and trailing whitespace.
 */
private data class MdBlock(val isCode: Boolean, val text: String)

@Composable
fun HyperRichMarkdownView(markdown: String, modifier: Modifier = Modifier) {
    val palette = LocalHyperPalette.current
    /**
     * Removes each "[RULE:" tag up to its first "]", then trims; "Fix [RULE:x] now" becomes "Fix
     * now" with the double space kept.
     */
    val clean = markdown.replace(Regex("""\[RULE:[^\]]+\]"""), "").trim()
    val blocks = splitMarkdownBlocks(clean)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        blocks.forEach { block ->
            if (block.isCode) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFF0C111B)
                ) {
                    Column(
                        Modifier.padding(11.dp),
                        verticalArrangement = Arrangement.spacedBy(1.dp)
                    ) {
                        // Each code line is its own Text so it can take its own color.
                        block.text.lines().forEach { cl ->
                            val c = when {
                                // Lines beginning "+++" or "---", as in unified diff file headers,
                                // fall through to the default color instead of the added or
                                // removed colors.
                                cl.startsWith("+") && !cl.startsWith("+++") -> Color(0xFF4ADE80)
                                cl.startsWith("-") && !cl.startsWith("---") -> Color(0xFFF87171)
                                cl.startsWith("#") || cl.startsWith("//") -> Color(0xFF94A3B8)
                                else -> Color(0xFF93C5FD)
                            }
                            Text(cl, color = c, fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 15.sp)
                        }
                    }
                }
            } else {
                block.text.lines().forEach { rawLine ->
                    val line = rawLine.trimEnd()
                    when {
                        line.isBlank() -> Spacer(Modifier.height(2.dp))
                        // Only one to three hashes followed by a space form a heading, and all
                        // levels share one style; "#### x" falls to plain text. trimStart strips
                        // every leading '#' and space.
                        line.startsWith("### ") || line.startsWith("## ") || line.startsWith("# ") -> {
                            Text(
                                text = line.trimStart('#', ' '),
                                color = HyperColors.HyperBlue,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 4.dp)
                            )
                        }
                        // substring(2) drops the marker and its space; numbered lists stay plain
                        // text.
                        line.startsWith("- ") || line.startsWith("* ") -> {
                            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text("•", color = HyperColors.HyperBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                StyledInlineText(line.substring(2), palette.textPrimary)
                            }
                        }
                        else -> StyledInlineText(line, palette.textPrimary)
                    }
                }
            }
        }
    }
}

@Composable
private fun StyledInlineText(s: String, color: Color) {
    val annotated = buildAnnotatedString {
        // last is the index in s just past the previous bold match; the text between matches is
        // appended unstyled.
        var last = 0
        // The non-greedy group makes "**a** and **b**" two bold spans instead of one; an unpaired
        // "**" or an empty "****" stays literal.
        Regex("""\*\*(.+?)\*\*""").findAll(s).forEach { m ->
            if (m.range.first > last) append(s.substring(last, m.range.first))
            // The bold span keeps the base color and changes only the weight.
            withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = color)) { append(m.groupValues[1]) }
            last = m.range.last + 1
        }
        // Appends the tail after the last match, or the whole string when nothing matched.
        if (last < s.length) append(s.substring(last))
    }
    Text(annotated, color = color, fontSize = 13.sp, lineHeight = 19.sp)
}

/**
 * Walks the lines once, toggling inCode at each fence line; leading whitespace is allowed and
 * anything after the backticks, such as a language name, is dropped. An unclosed fence makes the
 * rest of the text code.
 */
private fun splitMarkdownBlocks(raw: String): List<MdBlock> {
    val blocks = ArrayList<MdBlock>()
    val lines = raw.lines()
    var inCode = false
    val current = StringBuilder()
    fun flush() {
        if (current.isNotEmpty()) {
            // flush runs before the toggle, so each block keeps the mode it was collected in; an
            // empty buffer adds no block, so back-to-back fences or blank-only runs yield nothing.
            blocks.add(MdBlock(inCode, current.toString().trimEnd()))
            current.clear()
        }
    }
    for (ln in lines) {
        if (ln.trimStart().startsWith("```")) {
            flush()
            inCode = !inCode
        } else {
            // A newline goes only between lines; while the buffer is still empty, blank lines add
            // nothing, so leading blank lines in a block vanish.
            if (current.isNotEmpty()) current.append('\n')
            current.append(ln)
        }
    }
    // The final flush keeps text after the last fence, including an unclosed code block.
    flush()
    return blocks
}
