/*
 * Draws the inner row of the camera probe button: a camera icon, a fixed gap, then a label whose
 * wording switches on the busy flag.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.OnvifCameraTabButtonIcon(
    busy: State<Boolean>,
) {
        // The content description is null, so accessibility services announce only the text label
        // beside the icon.
        Icon(imageVector = Icons.Rounded.Videocam, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        // Reading busy.value here subscribes this composable to that state, so the label
        // recomposes whenever the flag changes.
        Text(
            text = if (busy.value) "Đang truy vấn ONVIF / RTSP / Snapshot..." else "Kiểm tra Camera ONVIF & Audit RTSP"
        )
}
