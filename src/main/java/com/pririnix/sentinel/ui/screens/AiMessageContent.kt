/*
 * Renders one chat message as the inside of a card within a Compose column. It shows a header row
 * with a role badge, an optional mode label and a timestamp, then an optional model line, the
 * message text, and one button per suggested rule. The class holds the message, the user flag, the
 * palette and the view model, and its composables read only these. Content calls the three
 * sections in a fixed order.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.AiMessage
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.HyperRichMarkdownView
import com.pririnix.sentinel.ui.components.formatTimestamp
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

internal class AiMessageContent(
    private val message: AiMessage,
    private val isUser: Boolean,
    private val palette: HyperPalette,
    private val viewModel: MainViewModel
) {
    // Card body: header, message text, then the suggested rules.
    @Composable
    fun ColumnScope.Content() {
        // Each section emits into the same column, so the call order is the on-screen order, and
        // swapping calls reorders the card.
        MessageHeader()
        MessageBody()
        SuggestedRules()
    }

    @Composable
    fun ColumnScope.MessageHeader() {
        // SpaceBetween pushes the two children to the edges, with the badge group on the left and
        // the timestamp on the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // isUser alone picks both label and colour; for example, isUser false gives an "AI
                // SOC" badge in HyperBlue.
                HyperBadge(
                    text = if (isUser) "IT Admin" else "AI SOC",
                    color = if (isUser) HyperColors.HyperIndigo else HyperColors.HyperBlue
                )
                // A blank mode label, including one of only spaces, emits nothing, so the badge
                // stands alone in its group.
                if (message.modeLabel.isNotBlank()) {
                    Text(
                        text = message.modeLabel,
                        color = palette.textMuted,
                        fontSize = 10.5.sp
                    )
                }
            }

            Text(
                text = formatTimestamp(message.timestampMs),
                color = palette.textMuted,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace
            )
        }

        // The model line sits below the row rather than inside it, and is skipped when modelUsed
        // is blank.
        if (message.modelUsed.isNotBlank()) {
            Text(
                text = "Model: ${message.modelUsed}",
                color = HyperColors.HyperCyan,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(top = 3.dp)
            )
        }
    }

    @Composable
    fun MessageBody() {
        // This spacer is emitted even when the content is empty, so there is always a fixed gap
        // below the header.
        Spacer(modifier = Modifier.height(6.dp))

        // User text is shown verbatim, while other messages go through HyperRichMarkdownView, so
        // markdown typed by the user is not rendered.
        if (isUser) {
            Text(
                text = message.content,
                color = palette.textPrimary,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
        } else {
            HyperRichMarkdownView(markdown = message.content)
        }
    }

    @Composable
    fun ColumnScope.SuggestedRules() {
        // The whole section, spacers included, is omitted when there are no suggested rules, so
        // such cards end at the body.
        if (message.suggestedRules.isNotEmpty()) {
            Spacer(modifier = Modifier.height(10.dp))
            // The heading, in Vietnamese, invites the user to tap a suggested firewall rule to
            // approve and apply it at once.
            Text(
                text = "Đề xuất luật tường lửa từ AI (Bấm để duyệt áp dụng ngay):",
                color = HyperColors.HyperCrimson,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(5.dp))
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Buttons appear in list order, and duplicate rules each get their own button.
                message.suggestedRules.forEach { rule ->
                    val onRuleClick = remember(viewModel, rule) {
                        ApplyRuleAction(viewModel, rule)
                    }
                    // Each button fills the width, draws its label through
                    // FilledButtonRuleContent, and calls the remembered action when clicked.
                    FilledTonalButton(
                        onClick = onRuleClick,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        content = { FilledButtonRuleContent(rule) }
                    )
                }
            }
        }
    }
}
