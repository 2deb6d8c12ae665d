/*
 * Renders a key preview string in small monospace text, so every character takes equal width.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
internal fun AiKeyPreviewText(text:String) { Text(text, fontFamily = FontFamily.Monospace, fontSize = 11.sp) }
