/*
 * Lays out a shield icon, a spacer and a label naming the blocked value, for use inside a Row such
 * as button content.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GppGood
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.AiSuggestedRule

@Composable
internal fun RowScope.FilledButtonRuleContent(
    rule: AiSuggestedRule,
) {
        // The content description is null, so the icon is decorative and the label beside it
        // carries the meaning.
        Icon(
            Icons.Rounded.GppGood,
            null,
            Modifier.size(16.dp),
        )
        Spacer(
            Modifier.width(6.dp),
        )
        // Only the first 36 characters of the reason are shown, so a 50-character reason loses its
        // last 14 and the label stays short.
        Text(
            "Chặn ${rule.value} (${rule.reason.take(36)})",
            fontSize = 11.5.sp,
        )
}
