/*
 * Draws the Wake-on-LAN card body: a bold title, a single-line monospace MAC field, and a
 * full-width button that sends the typed text to vm.sendWakeOnLan. Both the field and the button
 * use the caller-owned macState, so the text survives each time this object is rebuilt. Content
 * needs a ColumnScope receiver.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.HyperPalette

internal class WakeOnLanCardContent(
    private val palette: HyperPalette,
    private val vm: MainViewModel,
    private val macState: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = "Wake-on-LAN (Bật Máy tính / Server từ xa)",
            color = palette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // Reading the value during composition subscribes this composable to macState, so each
        // edit written by onValueChange recomposes the field with the new text.
        val mac = macState.value
        OutlinedTextField(
            value = mac,
            onValueChange = { macState.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
            label = { Text("MAC Address") },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { vm.sendWakeOnLan(macState.value) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("Send Magic Packet")
        }
    }
}
