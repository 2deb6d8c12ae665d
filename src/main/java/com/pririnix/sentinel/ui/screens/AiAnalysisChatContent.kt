/*
 * Draws a status header as a Compose extension on ColumnScope. It has a row showing whether the AI
 * provider is configured, a horizontally scrolling row of count badges for the available data, a
 * fixed privacy notice, and a settings button shown only while unconfigured. Every input arrives
 * as a State and is read through .value during composition. A change to the config, devices, Wi-Fi
 * scan, alerts or RouterOS snapshot therefore recomposes the parts that read it.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.AiProviderConfig
import com.pririnix.sentinel.model.MikroTikRestSnapshot
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.SecurityAlert
import com.pririnix.sentinel.model.WifiScanSnapshot
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.theme.HyperColors.HyperAmber
import com.pririnix.sentinel.ui.theme.HyperColors.HyperBlue
import com.pririnix.sentinel.ui.theme.HyperColors.HyperCrimson
import com.pririnix.sentinel.ui.theme.HyperColors.HyperCyan
import com.pririnix.sentinel.ui.theme.HyperColors.HyperEmerald
import com.pririnix.sentinel.ui.theme.HyperColors.HyperIndigo
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * The ColumnScope receiver means the rows, spacers and button are emitted straight into the
 * caller's Column instead of being wrapped in a new layout.
 */
@Composable
fun ColumnScope.AiAnalysisChatContent(
    onGoSettings: () -> Unit,
    palette: HyperPalette,
    aiConfig: State<AiProviderConfig>,
    devices: State<List<NetworkDevice>>,
    wifiScan: State<WifiScanSnapshot>,
    alerts: State<List<SecurityAlert>>,
    mtRest: State<MikroTikRestSnapshot?>,
) {
    // ── Status ──
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) comes from the enclosing Row's scope. The text column takes whatever width is
        // left after the badge is measured, so a long base URL wraps instead of pushing the badge
        // off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text("Chuyên gia AI SOC (OpenAI-Compatible)", color = palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Both branches show baseUrl. When configured, ifBlank replaces an empty or
            // whitespace-only selectedModel with a placeholder, so "" renders as the placeholder
            // rather than a bare "Model: ".
            Text(
                text = if (aiConfig.value.isConfigured)
                    "${aiConfig.value.baseUrl} • Model: ${aiConfig.value.selectedModel.ifBlank { "Chưa chọn" }}"
                else
                    "URL sẵn sàng: ${aiConfig.value.baseUrl} — hãy nhập API Key để kích hoạt",
                color = palette.textSecondary,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        // Label and colour follow the same isConfigured flag that drives the subtitle and the
        // button at the end, so all three always agree.
        HyperBadge(
            if (aiConfig.value.isConfigured) "Sẵn sàng" else "Chưa có Key",
            if (aiConfig.value.isConfigured) HyperEmerald else HyperAmber,
        )
    }

    Spacer(Modifier.height(8.dp))

    // ── Data source badges ──
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // These badges only read list sizes. An empty device list still shows a badge, reading
        // "0".
        HyperBadge("${devices.value.size} Thiết bị", HyperBlue)
        HyperBadge("${wifiScan.value.accessPoints.size} Wi-Fi AP", HyperCyan)
        // The colour depends on whether any alert exists: zero alerts is emerald, one or more is
        // crimson.
        HyperBadge("${alerts.value.size} Cảnh báo IDS", if (alerts.value.isNotEmpty()) HyperCrimson else HyperEmerald)
        // This badge appears only when the snapshot is non-null and its error field is null. A
        // snapshot that carries an error shows no badge at all.
        mtRest.value?.let { mt ->
            if (mt.error == null) {
                HyperBadge("Có Log RouterOS", HyperIndigo)
            }
        }
    }

    Spacer(Modifier.height(8.dp))

    // ── Privacy notice ──
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(HyperBlue.copy(alpha = 0.08f))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The null content description marks the icon as decorative; the text next to it carries
        // the meaning.
        Icon(Icons.Rounded.PrivacyTip, null, modifier = Modifier.size(18.dp), tint = HyperBlue)
        // The text is constant and does not change with any of the State inputs.
        Text(
            text = "Bảo mật: Snapshot giữ cục bộ trên máy. Toàn bộ mật khẩu Router/SSH/Camera & API key được lọc bỏ trước khi gửi — chỉ gửi khi bạn bấm Phân tích.",
            color = palette.textSecondary,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }

    // The spacer sits inside the condition, so no extra gap is left below the notice when the
    // button is hidden.
    if (!aiConfig.value.isConfigured) {
        Spacer(Modifier.height(8.dp))
        FilledTonalButton(onClick = onGoSettings, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
            Text("Mở Cài đặt AI & nhập API Key")
        }
    }
}
