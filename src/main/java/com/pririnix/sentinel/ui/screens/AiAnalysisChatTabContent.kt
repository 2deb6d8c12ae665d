/*
 * Builds the controls of the in-depth analysis tab as a ColumnScope extension: a scrolling row of
 * mode chips, an optional question field, an analyse button, a clear button, and progress and
 * status lines. The caller hoists all state. This code writes only the selected mode and the
 * question, and only reads the busy flag, provider config, message list and status note. Pressing
 * the button passes the current mode and question to vm.runAiNetworkAnalysis, then empties the
 * question. Because every visible element is derived from these State values, the layout
 * recomposes whenever the view model or repository updates them.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.AiAnalysisMode
import com.pririnix.sentinel.model.AiMessage
import com.pririnix.sentinel.model.AiProviderConfig
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.HyperPalette

/** Nội dung tab phân tích chuyên sâu của [AiAdvisorScreen]. */
@Composable
internal fun ColumnScope.AiAnalysisChatCardContent(
    p: HyperPalette,
    selectedMode: MutableState<AiAnalysisMode>,
    customQuestion: MutableState<String>,
    vm: MainViewModel,
    aiBusy: State<Boolean>,
    aiConfig: State<AiProviderConfig>,
    aiMessages: State<List<AiMessage>>,
    statusNote: State<String>,
) {
    Text("Chọn chế độ phân tích chuyên sâu:", color = p.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // There is one chip per enum entry, in declaration order. Selection is decided by equality
        // with the hoisted mode, so exactly one chip shows as selected, and a click both updates
        // the subtitle below and sets the mode for the next analysis.
        AiAnalysisMode.entries.forEach { mode ->
            val selected = selectedMode.value == mode
            FilterChip(
                selected = selected,
                onClick = { selectedMode.value = mode },
                label = { Text(mode.labelVi, maxLines = 2) },
                shape = RoundedCornerShape(50)
            )
        }
    }
    Text(selectedMode.value.subtitleVi, color = p.textSecondary, fontSize = 11.5.sp, modifier = Modifier.padding(top = 4.dp))
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = customQuestion.value,
        onValueChange = { customQuestion.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Hỏi thêm (tuỳ chọn)") },
        placeholder = { Text("VD: Mạng nhà tôi có vấn đề gì không?") },
        maxLines = 3,
        shape = RoundedCornerShape(14.dp)
    )
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Sending needs both conditions: for example, busy=false with isConfigured=false still
        // leaves the button disabled, so an unconfigured provider cannot be called.
        val canSend = !aiBusy.value && aiConfig.value.isConfigured
        // The click handler reads the question before resetting it, so the typed text reaches the
        // analysis; resetting first would send an empty string.
        Button(
            modifier = Modifier.weight(1f),
            enabled = canSend,
            onClick = {
                vm.runAiNetworkAnalysis(
                    selectedMode.value,
                    customQuestion.value
                )
                customQuestion.value = ""
            },
            shape = RoundedCornerShape(16.dp)
        ) {
            // The spinner appears inside the button only while busy, which is also when canSend
            // keeps the button disabled.
            if (aiBusy.value) {
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text("Phân tích")
        }
        // The clear button is composed only while the message list is non-empty, and clearing goes
        // through the repository rather than local state.
        if (aiMessages.value.isNotEmpty()) {
            FilledTonalIconButton(onClick = { vm.repo.clearAiMessages() }) {
                Icon(Icons.Rounded.DeleteSweep, null)
            }
        }
    }
    // The full-width bar gives a second busy cue below the button row, driven by the same flag.
    if (aiBusy.value) {
        Spacer(Modifier.height(8.dp))
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(50)))
    }
    // A note that is empty or only whitespace hides this line together with its spacer.
    if (statusNote.value.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        Text(statusNote.value, color = p.textMuted, fontSize = 11.5.sp)
    }
}
