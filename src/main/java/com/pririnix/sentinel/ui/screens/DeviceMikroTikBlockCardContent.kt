/*
 * Renders the body of a router IP-blocking card: a title, then a row holding a one-line field for
 * the target address and a button that sends a block request to the view model. Every input is
 * hoisted state owned by the caller. This composable reads those states at click time and writes
 * the typed target back.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.HyperColors

/** Nội dung card thao tác chặn IP trên router. */
@Composable
internal fun ColumnScope.DeviceMikroTikBlockCardContent(
    vm: MainViewModel,
    ip: String,
    portText: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    useTls: MutableState<Boolean>,
    blockTargetIp: MutableState<String>,
    busy: State<Boolean>,
) {
    Text(
        "Chặn IP ngay trên Tường lửa MikroTik (Address-List)",
        color = HyperColors.HyperCrimson,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(6.dp))
    // The field takes weight(1f), so it fills whatever width the button leaves.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each keystroke is written straight into the caller's blockTargetIp state, so the text
        // lives wherever that state is held.
        OutlinedTextField(
            value = blockTargetIp.value,
            onValueChange = { blockTargetIp.value = it },
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = { Text("IP cần chặn (VD: 192.168.1.50)") },
        )
        // The button is disabled while busy reads true. A blank or whitespace-only target makes a
        // click do nothing.
        Button(
            onClick = {
                if (blockTargetIp.value.isNotBlank()) {
                    vm.blockIpOnMikroTik(
                        ip,
                        portText.value.toIntOrNull() ?: 8728,
                        user.value,
                        pass.value,
                        useTls.value,
                        blockTargetIp.value.trim(),
                    )
                }
            },
            enabled = !busy.value,
            colors = ButtonDefaults.buttonColors(
                containerColor = HyperColors.HyperCrimson,
            ),
        ) {
            Icon(Icons.Filled.Block, null)
            Spacer(Modifier.size(6.dp))
            Text("Thêm IP vào Địa chỉ danh sách Chặn IP", fontWeight = FontWeight.Bold)
        }
    }
}
