/*
 * Renders one DNS query result as a card in a lazy list. It shows a header row with the query and
 * a status badge, and an error line when one is set. Below that comes one line per answer record,
 * or a placeholder message when there are none. The class is itself the item content lambda, so
 * the caller passes an instance where a LazyItemScope composable is expected, with result and
 * palette fixed at construction.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.engine.wan.DnsWhoisSubnetTools
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

internal class DnsDigResultItem(private val result: DnsWhoisSubnetTools.DnsDigResult,
                                private val palette: HyperPalette): @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        HyperCard {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(text = "${result.domain} (${result.recordType}) @ ${result.server}", color = palette.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The badge is green only when the rcode text is exactly "NOERROR"; any other
                // code, such as NXDOMAIN, turns it crimson, and the round-trip time is shown
                // beside it in milliseconds.
                HyperBadge("${result.rcode} • ${result.rttMs}ms", if (result.rcode == "NOERROR") HyperColors.HyperEmerald else HyperColors.HyperCrimson)
            }
            // An error does not stop rendering: the answer list or the empty placeholder still
            // follows it.
            if (result.error != null) Text(text = result.error, color = HyperColors.HyperCrimson, fontSize = 12.sp)
            Spacer(modifier = Modifier.height(6.dp))
            if (result.answers.isEmpty()) {
                Text(text = "Không có bản ghi Answer trả về.", color = palette.textSecondary, fontSize = 12.sp)
            } else {
                for (rec in result.answers) {
                    Text(text = "${rec.type}  TTL=${rec.ttl}s  ->  ${rec.value}", color = HyperColors.HyperBlue, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(vertical = 2.dp))
                }
            }
        }
    }
}
