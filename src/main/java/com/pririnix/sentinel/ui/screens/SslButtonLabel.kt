/*
 * Shows the SSL button's label, switching to the handshake-in-progress text while the sslBusy
 * state holds true.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun RowScope.SslButtonLabel(sslBusy: State<Boolean>) {
    Text(
        if (sslBusy.value) "Đang bắt tay TLS..." else "Kiểm tra SSL/TLS Certificate",
    )
}
