/*
 * Draws the subnet calculator heading and a single-line monospace text field bound to the shared
 * cidr state.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun ColumnScope.SubnetInputContent(
    p: HyperPalette,
    cidr: MutableState<String>
) {
    Text("Tính toán Chia mạng CIDR / Subnet / VLSM", color = p.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = cidr.value,
        onValueChange = { cidr.value = it },
        modifier = Modifier.fillMaxWidth(),
        textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
        label = { Text("CIDR") },
        singleLine = true)
}
