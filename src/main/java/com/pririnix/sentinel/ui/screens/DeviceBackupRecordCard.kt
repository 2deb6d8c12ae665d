/*
 * Renders one config backup as a header row followed by a truncated content preview. The header
 * shows the source, line count and creation time, plus a delete button that calls the repository
 * through the view model. As a ColumnScope extension, it relies on the caller's Column to stack
 * the header and the preview.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.model.ConfigBackupRecord
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.formatTimestamp
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
fun ColumnScope.DeviceBackupRecordCard(bk: ConfigBackupRecord, p: HyperPalette, vm: MainViewModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the text take the leftover width so the delete button is never pushed off
        // the row.
        Column(Modifier.weight(1f)) {
            // lines() counts an empty string as one line, and a trailing newline adds one more.
            Text("${bk.source} • ${bk.content.lines().size} dòng", color = p.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            Text(formatTimestamp(bk.createdAtMs), color = p.textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        // Deletion runs immediately on tap, with no confirmation.
        IconButton({ vm.repo.deleteConfigBackup(bk.id) }) { Icon(Icons.Rounded.DeleteOutline, "Xóa backup", tint = p.textMuted) }
    }
    // Both the 240-character cut and the four-line cap apply, so long single lines still wrap
    // within four lines.
    Text(bk.content.take(240), color = p.textSecondary, fontSize = 10.sp, fontFamily = FontFamily.Monospace, maxLines = 4)
}
