/*
 * Builds the label inside an OTA install button row from two observed states, so the text
 * recomposes whenever busy or progress changes.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.OtaUpdateInfo

// Shows download progress while an OTA install runs, otherwise the version on offer.
@Composable
internal fun RowScope.AiOtaButtonLabel( pendingOta: OtaUpdateInfo,
    otaBusy: State<Boolean>,
    otaProgress: State<Float>) { val isBusy = otaBusy.value
            // Progress is treated as a fraction, scaled to a whole percent and truncated: 0.427
            // becomes 42%. The idle text puts a v before versionName.
            androidx.compose.material3.Text(
                text = if (isBusy) "${(otaProgress.value * 100).toInt()}%" else "Cài v${pendingOta.versionName}",
                fontSize = 11.5.sp
            ) }
