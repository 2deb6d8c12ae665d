/*
 * Renders one ping target as a lazy-list card, decides here whether it is reachable and passes
 * that to PingTargetContent.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pririnix.sentinel.model.PingTargetStats
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun LazyItemScope.WanSecurityPingItem(
    items: List<PingTargetStats>,
    p: HyperPalette,
    index: Int,
) {
            // index must lie within items, or this lookup throws.
            val t = items[index]
            // A target counts as reachable when it answered and loses under 5% of pings
            val alive = t.lastRttMs >= 0L && t.lossPercent < 5.0
            // Example: 12 ms RTT with 4.9% loss is alive, while 5.0% loss or any negative RTT is
            // not.
            HyperCard(cornerRadius = 18.dp, padding = 13.dp) {
                PingTargetContent(t, p, alive)
            }
    }
