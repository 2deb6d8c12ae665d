/*
 * Draws a full-width dashboard row of two equal-width tappable cards. The left card shows a device
 * summary built from the two counts and the device list state, and opens the DEVICES tab. The
 * right card shows a WAN summary from the telemetry state, and opens the WAN_TOOLS tab. The holder
 * is built with its inputs and then drawn by invoking it inside a lazy list item.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.components.MainNavTab
import com.pririnix.sentinel.ui.theme.HyperPalette

internal class DashboardNavRowItem(
  private val onNavigateTab: (MainNavTab) -> Unit,
  private val palette: HyperPalette,
  private val infraCount: Int,
  private val cameraCount: Int,
  private val devices: State<List<NetworkDevice>>,
  private val wan: State<WanTelemetry>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) =
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Both cards use weight(1f), so they split the width left after the 10.dp gap equally: a
      // 330dp row gives each card 160dp.
      HyperCard(
        modifier = Modifier.weight(1f),
        cornerRadius = 14.dp,
        onClick = { onNavigateTab(MainNavTab.DEVICES) },
      ) {
        // The State objects are passed on unread, so this row never reads devices or wan itself.
        // The content object is built, then invoked with the card's content scope.
        DeviceSummaryContent(
          palette = palette,
          infraCount = infraCount,
          cameraCount = cameraCount,
          devicesState = devices,
        )(this)
      }
      HyperCard(
        modifier = Modifier.weight(1f),
        cornerRadius = 14.dp,
        onClick = { onNavigateTab(MainNavTab.WAN_TOOLS) },
      ) {
        WanSummaryContent(palette = palette, wanState = wan)(this)
      }
    }
}
