/*
 * Renders the body of one saved router card inside the caller's Column: a header row with the
 * profile's name, address, connector label and MAC plus open and delete icon buttons, then one
 * action row chosen by connector type. MikroTik REST profiles get a fetch button wired to
 * FetchMikroTikAction, UniFi and OpenWrt profiles one wired to FetchConnectorAction, and every
 * other type a Tools button that opens the router's device detail. The busy flag arrives as a
 * State, so the fetch buttons read its current value whenever they recompose. The header button
 * and the Tools button strip the host with the same string steps, one through routerHost and one
 * inline.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.RouterConnectorType
import com.pririnix.sentinel.model.RouterProfile
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * As a ColumnScope extension it emits the header row, a spacer and the action row straight into
 * the caller's Column, so they stack vertically without a wrapper of their own.
 */
@Composable
internal fun ColumnScope.RouterProfileCardContent(
    model: MainViewModel,
    profile: RouterProfile,
    palette: HyperPalette,
    onOpenDevice: (String) -> Unit,
    mtRestBusy: State<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text block all the width left after the two icon buttons, keeping
        // those buttons at the right edge.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                profile.name,
                color = palette.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                profile.urlOrHost,
                color = HyperColors.HyperBlue,
                fontSize = 11.5.sp,
                fontFamily = FontFamily.Monospace,
            )
            // A blank MAC, including one of only spaces, is shown as a fixed placeholder instead
            // of an empty value after the label.
            Text(
                "${profile.connectorType.labelVi} • MAC: ${profile.mac.ifBlank { "Chưa nhập" }}",
                color = palette.textSecondary,
                fontSize = 11.5.sp,
            )
        }
        // The header button adds the router as a LAN device and opens it, for every connector
        // type, unlike the action row below.
        IconButton(onClick = AddRouterAction(model, routerHost(profile), profile, onOpenDevice)) {
            Icon(Icons.Default.OpenInBrowser, contentDescription = "Mở router", tint = palette.textPrimary)
        }
        IconButton(onClick = DeleteRouterAction(model, profile)) { DeleteRouterIcon(palette) }
    }
    Spacer(Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the connector type picks the button: a MIKROTIK_REST_HTTPS profile gets the
        // MikroTik fetch, UNIFI_REST_HTTPS or OPENWRT_SSH the connector fetch, and any other type
        // falls through to the Tools branch.
        when (profile.connectorType) {
            RouterConnectorType.MIKROTIK_REST_HTTPS -> {
                Button(
                    onClick = FetchMikroTikAction(model, profile),
                    enabled = !mtRestBusy.value,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // The State itself, not its value, is passed down, so the label can change
                    // when the flag flips.
                    MtRestButtonLabel(mtRestBusy)
                }
            }
            // UniFi and OpenWrt share FetchConnectorAction and the same mtRestBusy flag as MikroTik, so
            // all three buttons are disabled together while it is true.
            RouterConnectorType.UNIFI_REST_HTTPS, RouterConnectorType.OPENWRT_SSH -> {
                Button(
                    onClick = FetchConnectorAction(model, profile),
                    enabled = !mtRestBusy.value,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    ConnectorButtonLabel(profile, mtRestBusy)
                }
            }
            else -> {
                // Bare host: scheme, port and path stripped
                val host = profile.urlOrHost
                    .removePrefix("https://")
                    .removePrefix("http://")
                    .substringBefore(":")
                    .substringBefore("/")
                Button(
                    onClick = {
                        model.openDeviceDetail(host, profile)
                        onOpenDevice(host)
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // The icon has no content description because the Tools text beside it already
                    // labels the button.
                    Icon(Icons.Default.Router, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Tools")
                }
            }
        }
    }
}

// Bare host of a profile (scheme, port and path stripped), as the Tools button computes it.
private fun routerHost(profile: RouterProfile): String =
    profile.urlOrHost.removePrefix("https://").removePrefix("http://").substringBefore(":").substringBefore("/")
