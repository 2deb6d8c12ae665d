/*
 * Builds the camera audit form: user, port and password fields bound to MutableState holders owned
 * by the caller, and a full-width button that calls vm.probeOnvifCamera with the fixed ip and the
 * current field values. Every edit writes straight into the passed states, so the caller keeps the
 * values across recompositions and the button reads the same values at click time. The busy state
 * disables the button and is also passed to OnvifCameraTabButtonIcon to choose its label.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun ColumnScope.OnvifCameraTabCardBody(
    palette: HyperPalette,
    pass: MutableState<String>,
    vm: MainViewModel,
    ip: String,
    portText: MutableState<String>,
    user: MutableState<String>,
    busy: State<Boolean>,
) {
        Text("Giám sát & Kiểm toán Camera IP / NVR (ONVIF + RTSP)", fontWeight = FontWeight.Bold, fontSize = 14.5.sp, color = palette.textPrimary)
        Spacer(modifier = Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The user field takes weight 1f and fills whatever width the fixed 105 dp port field
            // leaves in the row.
            OutlinedTextField(value = user.value, onValueChange = { user.value = it }, label = { Text("User") }, modifier = Modifier.weight(1f), singleLine = true)
            OutlinedTextField(value = portText.value, onValueChange = { portText.value = it }, label = { Text("Port") }, modifier = Modifier.width(105.dp), singleLine = true)
        }
        Spacer(modifier = Modifier.height(6.dp))
        // PasswordVisualTransformation only masks what is displayed, and pass.value still holds
        // the plain text that is sent to the probe.
        OutlinedTextField(value = pass.value, onValueChange = { pass.value = it }, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(), singleLine = true)
        Spacer(modifier = Modifier.height(8.dp))
        // While busy is true the button is disabled, so repeated taps cannot start another probe
        // until the flag clears.
        Button(
            // Port falls back to 80 when the field is not a valid number
            onClick = { vm.probeOnvifCamera(ip, portText.value.toIntOrNull() ?: 80, user.value, pass.value) },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            content = { OnvifCameraTabButtonIcon(busy = busy) },
        )
}
