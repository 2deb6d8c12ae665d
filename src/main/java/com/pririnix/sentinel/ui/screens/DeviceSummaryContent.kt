/*
 * Shows a LAN summary tile: a router icon, a label, a line made from the router and camera counts,
 * and a total asset count. The two counts are plain Ints fixed when the object is built. The total
 * is read from devicesState during composition, so it follows changes to the device list.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

internal class DeviceSummaryContent(
    private val palette: HyperPalette,
    private val infraCount: Int,
    private val cameraCount: Int,
    private val devicesState: State<List<NetworkDevice>>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Icon(
            imageVector = Icons.Rounded.Router,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = HyperColors.HyperBlue,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "Hạ tầng & Camera",
            color = palette.textSecondary,
            fontSize = 11.5.sp,
        )
        // For example, infraCount 2 and cameraCount 3 render "2 Router • 3 Cam". These numbers
        // only change when the caller constructs a new instance.
        Text(
            text = "${infraCount} Router • ${cameraCount} Cam",
            color = palette.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        // Reading devicesState.value here subscribes this composition to the state, so a list of
        // 12 devices shows 12 and updates when the list changes.
        Text(
            text = "${devicesState.value.size} tổng tài sản LAN",
            color = palette.textMuted,
            fontSize = 11.sp,
        )
    }
}
