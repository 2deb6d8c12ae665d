/*
 * Renders the SNMP walk card as one lazy-list item, with every input bound to MutableState the
 * caller owns, so typed values survive recomposition and are read by the caller too. The
 * community, port and root OID fields write straight into those states. Preset chips only
 * overwrite the OID state, and the button reads all three states at click time and hands them to
 * vm.runSnmpWalk. The caller-supplied status State is shown below the button whenever it holds
 * non-blank text.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalTextStyle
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

import com.pririnix.sentinel.engine.mgmt.SnmpClient
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * SNMPv2c MIB walker card: community and port inputs, MIB preset chips that fill
 * the root OID field, and a button that starts the walk on the view model.
 */
@Composable
internal fun LazyItemScope.SnmpTabItem(
    palette: HyperPalette,
    vm: MainViewModel,
    ip: String,
    snmpPortText: MutableState<String>,
    snmpCommunityText: MutableState<String>,
    snmpOidText: MutableState<String>,
    snmpStatus: State<String>
) {
    HyperCard {
        Text(
            "SNMPv2c MIB Walker (Router / Switch / NAS / UPS)",
            color = palette.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The community field takes all row width left over after the fixed-width port field,
            // via weight(1f).
            OutlinedTextField(
                value = snmpCommunityText.value,
                onValueChange = { snmpCommunityText.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Community") },
                singleLine = true
            )
            OutlinedTextField(
                value = snmpPortText.value,
                onValueChange = { snmpPortText.value = it },
                modifier = Modifier.width(96.dp),
                label = { Text("Port") },
                singleLine = true
            )
        }
        Spacer(Modifier.height(6.dp))
        // Horizontal scrolling keeps every preset chip reachable when the chips together are wider
        // than the card.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A chip shows as selected only while the OID text exactly equals its rootOid, so
            // hand-editing the field deselects every chip, and presets sharing one rootOid would
            // light up together.
            SnmpClient.MibPreset.entries.forEach { preset ->
                FilterChip(
                    selected = snmpOidText.value == preset.rootOid,
                    onClick = { snmpOidText.value = preset.rootOid },
                    label = { Text(preset.labelVi) }
                )
            }
        }
        // Monospace at 12sp keeps long dotted OIDs readable; the value is whatever a chip set or
        // the user typed, passed on without trimming.
        OutlinedTextField(
            value = snmpOidText.value,
            onValueChange = { snmpOidText.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            ),
            label = { Text("Root OID") },
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                vm.runSnmpWalk(
                    ip,
                    snmpPortText.value.toIntOrNull() ?: 161,
                    snmpCommunityText.value,
                    snmpOidText.value
                )
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp)
        ) { Text("Walk MIB") }
        // The status line is hidden when the text is empty or only whitespace, so its spacer
        // appears only with a message.
        if (snmpStatus.value.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(snmpStatus.value, color = palette.textSecondary, fontSize = 12.sp)
        }
    }
}
