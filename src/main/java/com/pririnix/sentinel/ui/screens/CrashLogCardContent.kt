/*
 * Renders the body of a crash notice inside a caller's column: a crimson bold heading, a shortened
 * monospace preview of the crash text, and a row holding a copy button and a dismiss button.
 * Copying places the full text on the clipboard and posts a toast through the view model.
 * Dismissing clears the application's saved report and sets the shared state to null.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.SentinelApplication
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * The dismiss button writes to the same MutableState the caller passes in, so any composable that
 * reads that state recomposes after the change.
 */
internal class CrashLogCardContent(
    private val crashText: String,
    private val palette: HyperPalette,
    private val clipboard: ClipboardManager,
    private val vm: MainViewModel,
    private val lastCrashLogState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Text(
            text = "CrashGuard: Ghi nhận sự cố phiên trước",
            color = HyperColors.HyperCrimson,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The preview is capped twice: first at 360 characters, then at 6 rendered lines. For
        // example, a 2000-character stack trace shows at most its first 360 characters, and may
        // show fewer if those wrap past 6 lines at 10sp.
        Text(
            text = crashText.take(360),
            color = palette.textSecondary,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 6,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilledTonalButton(
                onClick = {
                    clipboard.setText(AnnotatedString(crashText))
                    vm.postToast("Đã copy Crash Log vào Clipboard")
                },
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(
                    text = "COPY",
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Both steps are needed. The application call drops the saved report, while resetting
            // lastCrashLogState is what the composition observes and reacts to.
            TextButton(
                onClick = {
                    // Drop the stored report so the card disappears
                    SentinelApplication.instance.clearLastCrashReport()
                    lastCrashLogState.value = null
                },
            ) {
                Text(text = "Bỏ qua")
            }
        }
    }
}
