/*
 * Lays out a finished subnet calculation as a titled list of label/value rows, followed by an
 * optional section listing split subnets. Every row goes through CalcRow. Values are shown as the
 * calculation holds them, and the host count is the only value formatted here.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.engine.wan.DnsWhoisSubnetTools
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun ColumnScope.SubnetResultContent(
    c: DnsWhoisSubnetTools.SubnetCalculation,
    p: HyperPalette
) {
    Text(
        text = "Kết quả Subnet ${c.inputCidr}",
        color = HyperColors.HyperBlue,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    CalcRow("Network Address", c.networkAddress)
    CalcRow("Broadcast Address", c.broadcastAddress)
    CalcRow("Subnet Mask", c.subnetMask)
    CalcRow("Wildcard Mask (ACL)", c.wildcardMask)
    CalcRow("First Usable Host", c.firstHost)
    CalcRow("Last Usable Host", c.lastHost)
    // Joins the two counts into one row, so usableHosts 254 and totalAddresses 256 display as "254
    // / 256".
    CalcRow("Usable Hosts", "${c.usableHosts} / ${c.totalAddresses}")
    CalcRow("Phân loại IP", c.addressClass)
    CalcRow("Binary Mask", c.binaryMask)
    // An empty splitHalves list hides the whole VLSM section, including its spacer and heading.
    // The heading names two subnets, but the loop prints every entry present.
    if (c.splitHalves.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text("Chia đôi VLSM (2 Subnet con):", color = p.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
        for (half in c.splitHalves) {
            Text("• $half", color = HyperColors.HyperEmerald, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
        }
    }
}
