/*
 * Renders the SSH tab's form inside a column: user, port and password fields, a row of preset
 * command chips, a command editor and a run button. All inputs are read and written through State
 * objects passed in by the caller, so their values live outside this composable and persist across
 * its recompositions. Tapping a chip overwrites the command text. Pressing the button hands the
 * ip, parsed port, user, password and command to MainViewModel.runSshCommand. The caller's busy
 * state disables the button and swaps its label.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.engine.mgmt.SshClientManager
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.HyperPalette

// Card content of the SSH tab; the form state is owned by the caller.
@Composable
internal fun ColumnScope.SshTabColumnContent(
    ip: String,
    vm: MainViewModel,
    palette: HyperPalette,
    userState: MutableState<String>,
    portState: MutableState<String>,
    passState: MutableState<String>,
    cmdState: MutableState<String>,
    busyState: State<Boolean>,
) {
    // Delegated reads and writes go straight to the caller's MutableState objects, so each
    // keystroke updates state the caller owns; busy comes from a read-only State and is never
    // written here.
    var user    by userState
    var pass    by passState
    var portStr by portState
    var cmd     by cmdState
    val busy    by busyState

    Text(
        "SSHv2 Console & Cấu hình Từ xa",
        color = palette.textPrimary,
        fontSize = 14.5.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(8.dp))
    // The user field takes all the width left after the fixed 88 dp port field and the 8 dp gap,
    // because of weight(1f).
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = user,
            onValueChange = { user = it },
            modifier = Modifier.weight(1f),
            label = { Text("Tài khoản SSH (Pubkey)") },
            singleLine = true
        )
        // The port is kept as raw text and parsed only when the button is pressed, so any
        // characters can be typed here.
        OutlinedTextField(
            value = portStr,
            onValueChange = { portStr = it },
            modifier = Modifier.width(88.dp),
            label = { Text("Cổng") },
            singleLine = true
        )
    }
    Spacer(Modifier.height(6.dp))
    // PasswordVisualTransformation only masks what is drawn; passState still holds the plain text
    // that is passed to runSshCommand.
    OutlinedTextField(
        value = pass,
        onValueChange = { pass = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Mật khẩu xác thực") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true
    )
    Spacer(Modifier.height(8.dp))
    Text("Lệnh mẫu nhanh (Cisco / MikroTik / OpenWrt / Linux):", color = palette.textSecondary, fontSize = 11.5.sp)
    // horizontalScroll lets the chip row extend past the screen width, however many presets there
    // are.
    Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each chip builds "vendor: label", splits it on ':' and keeps the second piece, cut to 40
        // characters; for example, vendor "Linux" with label "uptime" gives " uptime" with a
        // leading space, and a ':' inside the label ends the title there. Tapping a chip replaces
        // the whole command with p.command.
        SshClientManager.presets.forEach { p: SshClientManager.SshPreset ->
            AssistChip(
                onClick = { cmd = p.command },
                label = {
                    val shortTitle = "${p.vendor}: ${p.label}".split(":")[1].take(40)
                    Text(shortTitle, fontSize = 10.sp)
                }
            )
        }
    }
    // This field is not singleLine, so the command text can span several lines; the monospace 12
    // sp style is copied from the ambient text style.
    OutlinedTextField(
        value = cmd,
        onValueChange = { cmd = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Lệnh thiết lập / Thực thi") },
        textStyle = LocalTextStyle.current.copy(fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    )
    Spacer(Modifier.height(8.dp))
    // A port that is empty or not an integer falls back to 22, so "abc" gives 22 and "2222" gives
    // 2222; any other integer, such as 70000, is passed unchanged.
    Button(
        onClick = {
            vm.runSshCommand(
                ip,
                portStr.toIntOrNull() ?: 22,
                user,
                pass,
                cmd
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        shape = RoundedCornerShape(14.dp)
    ) {
        Icon(Icons.Filled.Terminal, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        // The label and the enabled flag both follow busy, so while busy is true the button cannot
        // start another call.
        Text(if (busy) "Đang kết nối và thi hành..." else "▶ Thực thi lệnh bảo mật SSH")
    }
}
