/*
 * Labels the OTA check button, reading the busy state so the text switches on recomposition.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

/**
 * An ellipsis replaces the label while busy.
 */
@Composable
internal fun RowScope.AiOtaCheckLabel(otaBusy: State<Boolean>) { Text(if (otaBusy.value) "..." else "Kiểm tra OTA", fontSize = 11.5.sp) }
