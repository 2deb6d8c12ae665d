package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pririnix.sentinel.model.CompanySiteProfile
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.WifiScanSnapshot
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun LazyItemScope.DashboardSecurityItem(
    securityScore: Int,
    p: HyperPalette,
    localNet: State<LocalNetworkSnapshot>,
    onlineCount: Int,
    activeSite: CompanySiteProfile,
    rogueCount: Int,
    riskyCount: Int,
    wifiScan: State<WifiScanSnapshot>,
) {
    // Branches are checked from the highest threshold down: 85 and above is emerald, 60 to 84
    // amber, and anything lower crimson. For example, 84 gives amber and 59 crimson.
    val accent = when {
        securityScore >= 85 -> HyperColors.hyperEmerald
        securityScore >= 60 -> HyperColors.hyperAmber
        else -> HyperColors.hyperCrimson
    }
    HyperCard {
        DashboardSecurityCardContent(
            p = p,
            accent = accent,
            securityScore = securityScore,
            localNet = localNet,
            onlineCount = onlineCount,
            activeSite = activeSite,
            rogueCount = rogueCount,
            riskyCount = riskyCount,
            wifiScan = wifiScan,
        )
    }
}
