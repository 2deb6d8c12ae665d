/*
 * Renders the RouterOS API form as fields bound to MutableState holders owned by the caller, so
 * every edit writes straight back into them. The TLS checkbox also rewrites the port field. The
 * query button reads those holders only when it is clicked, passing their current values through
 * onQueryClick to MainViewModel.queryMikroTik. The button is disabled while busyState is true.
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.HyperPalette

/** MikroTik RouterOS API card body: credentials form, TLS toggle and query button. */
@Composable
internal fun ColumnScope.DeviceMikroTikTabContent(
    palette: HyperPalette,
    passState: MutableState<String>,
    userState: MutableState<String>,
    portState: MutableState<String>,
    viewModel: MainViewModel,
    ip: String,
    useTlsState: MutableState<Boolean>,
    busyState: State<Boolean>
) {
    Text(
        "MikroTik RouterOS API (Quản trị & Chặn IP trực tiếp)",
        color = palette.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(8.dp))
    // The Username field takes whatever width is left over through weight(1f), while the port
    // field keeps a fixed 96dp beside it.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = userState.value,
            onValueChange = { userState.value = it },
            label = { Text("Username", fontSize = 10.5.sp) },
            modifier = Modifier.weight(1f),
            singleLine = true
        )
        OutlinedTextField(
            value = portState.value,
            onValueChange = { portState.value = it },
            label = { Text("API Port", fontSize = 10.5.sp) },
            modifier = Modifier.width(96.dp),
            singleLine = true
        )
    }
    Spacer(Modifier.height(8.dp))
    // Masking only changes how the text is displayed; passState still holds the typed password as
    // plain text, and that text is what gets sent.
    OutlinedTextField(
        value = passState.value,
        onValueChange = { passState.value = it },
        label = { Text("Password", fontSize = 10.5.sp) },
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A toggle overwrites any custom port with the default for the chosen mode. For
            // example, if the user typed 1234 and then ticks the box, the port becomes 8729;
            // unticking it then gives 8728.
            Checkbox(
                checked = useTlsState.value,
                onCheckedChange = {
                    useTlsState.value = it
                    portState.value = if (it) "8729" else "8728"
                }
            )
            Text("Dùng API-SSL (TLS 8729)", color = palette.textSecondary, fontSize = 12.sp)
        }
        // Disabling the button while busyState is true keeps a second press from starting while a
        // query is busy. The state values are read at click time, not at composition.
        Button(
            onClick = { onQueryClick(viewModel, ip, portState, userState, passState, useTlsState) },
            enabled = !busyState.value,
            shape = RoundedCornerShape(14.dp)
        ) { MikroTikButtonLabel(busyState) }
    }
}

    /** Dispatches the current form values onto the view model. */
    private fun onQueryClick(viewModel: MainViewModel, ip: String, portState: MutableState<String>, userState: MutableState<String>, passState: MutableState<String>, useTlsState: MutableState<Boolean>) {
        // Port text that does not parse as an Int, such as "" or "87a8", is sent as 8728.
        viewModel.queryMikroTik(ip, portState.value.toIntOrNull() ?: 8728, userState.value, passState.value, useTlsState.value)
    }
