package com.pririnix.sentinel.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.CompanySiteProfile

@Composable
internal fun RoutersAndSitesSiteLabel(
    site: CompanySiteProfile
) {
    // Prefer the gateway IP, then the SSID, then a generic label
    val detail = site.expectedGatewayIp.ifBlank { site.expectedSsid.ifBlank { "Site" } }
    // A site named "HQ" with a blank gateway IP and SSID "Office" shows "HQ (Office)".
    Text(
        text = site.name + " (" + detail + ")",
        fontSize = 11.5.sp
    )
}
