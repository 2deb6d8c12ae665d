/*
 * Picks the icon for the key visibility toggle from the shared reveal state.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The icon shows what the next tap does: a crossed-out eye while revealed, an open eye while
 * hidden.
 */
@Composable
internal fun AiRevealKeyIcon(revealKey: MutableState<Boolean>) { Icon(
                if (revealKey.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                contentDescription = "Hiện/ẩn key") }
