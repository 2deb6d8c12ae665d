/*
 * Renders the SSL/TLS audit form and its result panel inside a column. The host and port fields
 * write to caller-owned mutable state. The button passes those values to the view model's audit
 * call. The busy flag and the result are read-only state that the caller supplies, so this code
 * never clears or sets them itself. A result with an error shows only the error line; otherwise
 * protocol and expiry badges and the certificate details appear.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.SslCertAuditResult
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

/** The SSL/TLS scanner: host + port, the cipher-suite/protocol/cert-age/SAN panel. */
@Composable
internal fun ColumnScope.SslAuditCardContent(
    palette: HyperPalette,
    model: MainViewModel,
    sslHost: MutableState<String>,
    sslPort: MutableState<String>,
    sslBusy: State<Boolean>,
    sslResult: State<SslCertAuditResult?>,
) {
        Text(
            "Kiểm tra Chứng chỉ SSL/TLS & Mã hóa HTTPS",
            color = palette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The host field takes the leftover row width through weight, while the port field
            // keeps a fixed 84dp.
            OutlinedTextField(
                value = sslHost.value,
                onValueChange = { sslHost.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Hostname / IP") },
                singleLine = true,
            )
            OutlinedTextField(
                value = sslPort.value,
                onValueChange = { sslPort.value = it },
                modifier = Modifier.width(84.dp),
                label = { Text("Port") },
                singleLine = true,
            )
        }
        Spacer(Modifier.height(8.dp))

        Button(
            onClick = {
                model.auditSslCertificate(sslHost.value, sslPort.value.toIntOrNull() ?: 443)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sslBusy.value,
            shape = RoundedCornerShape(14.dp),
            content = { SslButtonLabel(sslBusy) },
        )

        // The state is read once into a local so the null check smart-casts and every line below
        // shows the same result snapshot.
        val sr = sslResult.value
        if (sr != null) {
            Spacer(Modifier.height(10.dp))
            // When error is non-null, the details are skipped, so a failed audit shows no stale
            // badges.
            if (sr.error != null) {
                Text("Lỗi TLS: ${sr.error}", color = HyperColors.HyperCrimson, fontSize = 12.sp)
            } else {
                // The thresholds are checked in order: 14 or fewer days (zero and negative counts
                // too) gives crimson, 15 to 30 gives amber, and anything higher gives emerald. For
                // example, 20 days gives amber and 45 gives emerald.
                val daysLeftCol = when {
                    sr.daysRemaining <= 14 -> HyperColors.HyperCrimson
                    sr.daysRemaining <= 30 -> HyperColors.HyperAmber
                    else -> HyperColors.HyperEmerald
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    HyperBadge(sr.protocol, HyperColors.HyperBlue)
                    HyperBadge("Còn ${sr.daysRemaining} ngày", daysLeftCol)
                    if (sr.isSelfSigned) HyperBadge("Self-Signed", HyperColors.HyperAmber)
                }
                Spacer(Modifier.height(6.dp))
                Text("Cipher: ${sr.cipherSuite}", color = palette.textPrimary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Text("Subject: ${sr.subject}", color = palette.textSecondary, fontSize = 11.5.sp)
                Text("Issuer: ${sr.issuer}", color = palette.textSecondary, fontSize = 11.5.sp)
                Text(
                    "Hiệu lực: ${sr.validFrom} -> ${sr.validUntil}",
                    color = palette.textMuted,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
                // The SANs line is left out for an empty list. The list ["a.com", "b.com"] renders
                // as "SANs: a.com, b.com".
                if (sr.sans.isNotEmpty()) {
                    Text("SANs: ${sr.sans.joinToString(", ")}", color = palette.textSecondary, fontSize = 11.sp)
                }
            }
        }
    }
