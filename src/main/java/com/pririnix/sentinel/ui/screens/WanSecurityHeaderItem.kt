/*
 * Shows a card in a lazy list that tells the user to send a router's syslog and traffic-flow data
 * to this phone, with the command text built from the phone's current local IP. The snapshot State
 * is read on each recomposition, a placeholder replaces a blank IP, and that value is put into
 * both command lines that name a destination.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun LazyItemScope.WanSecurityHeaderItem(
    localNet: State<LocalNetworkSnapshot>,
    p: HyperPalette,
) {
            // Reading value subscribes this item to the snapshot, so a changed local IP recomposes
            // the card and updates the commands.
            val net = localNet.value
            // Placeholder shown in the router commands while the phone has no LAN address
            val myIp = net.localIp.ifBlank { "<IP-DIEN-THOAI>" }
            HyperCard {
                Text("Đồng bộ Lưu lượng Toàn công ty (Syslog & NetFlow v5)",
                    color = p.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Trên mạng Switch doanh nghiệp, để giám sát 100% gói tin mọi PC/Camera ra WAN ngay trên điện thoại này, hãy trỏ Syslog & Traffic-Flow từ Router chính về:",
                    color = p.textSecondary, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
                Spacer(Modifier.height(8.dp))
                // The command block uses fixed colors rather than palette p, so it looks the same
                // in every theme.
                Surface(shape = RoundedCornerShape(14.dp),
                    color = Color(0xFF0C111B)) {
                    // Syslog goes to port 5140 for firewall, critical and warning topics, and flow
                    // export goes to port 2055 as version 5; editing these changes only the
                    // displayed text.
                    Text(
                        "# MikroTik RouterOS (Syslog + NetFlow v5):\n" +
                            "/system logging action add name=sentinel target=remote remote=$myIp remote-port=5140\n" +
                            "/system logging add topics=firewall,critical,warning action=sentinel\n" +
                            "/ip traffic-flow set enabled=yes\n" +
                            "/ip traffic-flow target add dst-address=$myIp port=2055 version=5",
                        color = Color(0xFF7DD3FC), fontSize = 10.5.sp,
                        fontFamily = FontFamily.Monospace, lineHeight = 15.sp,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
    }
