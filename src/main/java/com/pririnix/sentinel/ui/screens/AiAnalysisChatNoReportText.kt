/*
 * Renders the two-line empty-state message for the AI analysis screen: a semibold heading and a
 * smaller hint on how to get data before starting an analysis.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun ColumnScope.AiAnalysisChatNoReportText(
    palette: HyperPalette,
) {
        // The heading uses the palette's primary text colour so it stands out above the hint.
        Text(
            "Chưa có báo cáo AI nào", color = palette.textPrimary, fontWeight = FontWeight.SemiBold,
        )
        // The positional arguments are modifier, colour and font size: 4 dp top gap, secondary
        // colour, 12 sp.
        Text(
            "Hãy quét LAN / Wi-Fi / đọc RouterOS trước để Snapshot có đủ dữ liệu thực tế, sau đó bấm 'Phân tích Snapshot ngay' để AI chỉ rõ nguyên nhân, bất thường và bước kiểm tra an toàn.",
            Modifier.padding(top = 4.dp), palette.textSecondary, 12.sp,
        )
}
