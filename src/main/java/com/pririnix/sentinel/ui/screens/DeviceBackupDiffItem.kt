/*
 * Renders a card for backing up one device's configuration over SSH and comparing its two most
 * recent backup records, plus a separate composable that displays a text state in a dark monospace
 * panel. The preset chips and the text field both read and write the shared exportCmd state, so a
 * chip click fills the field and typing changes which chip is selected. The backup button passes
 * the current command and the device's SSH port, user and password to the view model, and sshBusy
 * disables the button while a backup runs.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.model.ConfigBackupRecord
import com.pririnix.sentinel.model.DeviceCredentials
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Color

/**
 * Holds everything the card needs as constructor values; Content is an extension on LazyItemScope,
 * so it can only be called from inside a lazy list item.
 */
internal class DeviceBackupDiffItem(
    private val palette: HyperPalette,
    private val exportCmd: MutableState<String>,
    private val model: MainViewModel,
    private val ip: String,
    private val deviceName: String,
    private val creds: DeviceCredentials,
    private val deviceBackups: List<ConfigBackupRecord>,
    private val sshBusy: State<Boolean>,
) {

    @Composable
    fun LazyItemScope.Content() {
        HyperCard {
            Text(
                "Sao lưu Cấu hình & So sánh Diff (Chống sai sót cấu hình)",
                color = palette.textPrimary,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))

            // Row containing commands presets for quick auto-filling
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A chip shows as selected only when the field text equals its command exactly, so
                // any manual edit of a preset's text leaves every chip unselected.
                val presets = listOf(
                    "MikroTik" to "/export terse",
                    "OpenWrt" to "uci export",
                    "Cisco IOS" to "show running-config",
                    "Linux FW" to "iptables-save || nft list ruleset"
                )
                // Clicking a chip replaces the whole field content with that preset's command
                // rather than appending to it.
                presets.forEach { (name, cmd) ->
                    FilterChip(
                        selected = exportCmd.value == cmd,
                        onClick = { exportCmd.value = cmd },
                        label = { Text(name) },
                    )
                }
            }

            OutlinedTextField(
                value = exportCmd.value,
                onValueChange = { exportCmd.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp
                ),
                label = { Text("Lệnh SSH để xuất Config") },
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons use weight 1f, so the backup button fills the row alone and shares
                // it equally once the compare button appears.
                Button(
                    onClick = {
                        model.backupDeviceConfigViaSsh(
                            ip,
                            deviceName,
                            creds.sshPort,
                            creds.sshUser,
                            creds.sshPassword,
                            exportCmd.value
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !sshBusy.value,
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Text(if (sshBusy.value) "Đang sao lưu..." else "Sao lưu qua SSH")
                }

                // Reading indexes 0 and 1 is only valid with at least two records, so with zero or
                // one backup the compare button is not shown at all.
                if (deviceBackups.size >= 2) {
                    FilledTonalButton(
                        onClick = {
                            val latest = deviceBackups[0]
                            val secondLatest = deviceBackups[1]
                            model.compareConfigBackups(secondLatest, latest)
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text("So sánh Diff")
                    }
                }
            }
        }
    }
}

/**
 * Shares its name with the class above, but the two do not clash: this one takes a single State
 * argument and the class constructor takes eight.
 */
@Composable
fun LazyItemScope.DeviceBackupDiffItem(diffText: State<String>) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), Color(0xFF0C111B)) {
        Text(
            diffText.value.take(6000),
            Modifier.padding(14.dp),
            Color(0xFF93C5FD),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
