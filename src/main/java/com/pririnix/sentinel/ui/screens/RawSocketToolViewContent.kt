/*
 * Renders a form for sending a TCP or UDP payload to a host and port, drawn into a ColumnScope
 * supplied by the caller. Every input writes straight back into MutableState objects that the
 * caller owns, so the form's values live outside this class. Pressing the send button reads those
 * values and passes them to the view model's runRawSocketTool. The busy state disables the button
 * whenever it is true.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.HyperPalette
import kotlin.text.toIntOrNull

/**
 * Holds no UI state of its own, since each constructor field is a reference to state created and
 * kept by the caller.
 */
internal class RawSocketToolViewContent(
    private val palette: HyperPalette,
    private val model: MainViewModel,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
    private val isUdp: MutableState<Boolean>,
    private val isHex: MutableState<Boolean>,
    private val payload: MutableState<String>,
    private val busy: State<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The body is built as a lambda with a ColumnScope receiver so it can be invoked on the
        // caller's scope rather than creating a new Column.
        val content: @Composable ColumnScope.() -> Unit = {
            Text(
                "Raw TCP / UDP Packet Crafter & Response Inspector",
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
                color = palette.textPrimary,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The host text is stored exactly as typed, with no trimming or validation, and is
                // sent as is.
                OutlinedTextField(host.value, { host.value = it }, Modifier.weight(1f), label = { Text("Target Host") }, singleLine = true)
                // The port is kept as a String so any text can be typed, and it is only converted
                // to a number when the request is sent.
                OutlinedTextField(port.value, { port.value = it }, Modifier.width(88.dp), label = { Text("Port") }, singleLine = true)
            }
            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each pair of chips is backed by one Boolean, so exactly one chip of the pair
                // shows as selected, and clicking the chip that is already selected just writes
                // the same value again.
                FilterChip(selected = !isUdp.value, onClick = { isUdp.value = false }, label = { Text("TCP") })
                FilterChip(selected = isUdp.value, onClick = { isUdp.value = true }, label = { Text("UDP") })
                // isHex also drives the payload field's label through RawSocketHexLabel.
                FilterChip(selected = !isHex.value, onClick = { isHex.value = false }, label = { Text("Text") })
                FilterChip(selected = isHex.value, onClick = { isHex.value = true }, label = { Text("Hex") })
            }
            OutlinedTextField(
                value = payload.value,
                onValueChange = { payload.value = it },
                Modifier.fillMaxWidth(),
                label = { RawSocketHexLabel(isHex) },
                textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { runRawSocket(model, host, port, isUdp, payload, isHex) },
                Modifier.fillMaxWidth(),
                enabled = !busy.value,
                shape = RoundedCornerShape(14.dp),
            ) {
                // The State objects themselves are passed rather than their values, so the button
                // content reads them when it recomposes.
                RawSocketButtonContent(busy = busy, isUdp = isUdp)
            }
        }
        // Running the lambda with columnScope as its receiver places every element directly in the
        // caller's column.
        columnScope.content()
    }

    /**
     * Each value is read once, when the button is clicked. For example, a port field holding
     * "8080" sends 8080, while " 443" with a leading space fails toIntOrNull and sends 80. A
     * number outside the usual port range, such as "99999", is passed on unchanged.
     */
    private fun runRawSocket(
        model: MainViewModel,
        host: MutableState<String>,
        port: MutableState<String>,
        isUdp: MutableState<Boolean>,
        payload: MutableState<String>,
        isHex: MutableState<Boolean>,
    ) {
        // Falls back to port 80 when the port field is not a number.
        model.runRawSocketTool(
            host.value,
            port.value.toIntOrNull() ?: 80,
            isUdp.value,
            payload.value,
            isHex.value,
        )
    }
}
