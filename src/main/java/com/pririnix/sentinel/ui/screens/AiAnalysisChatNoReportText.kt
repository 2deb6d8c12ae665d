package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnitKt
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * Empty-state text: a semibold heading in the primary colour, followed by a smaller hint.
 */
internal class AiAnalysisChatNoReportText(
    private val palette: HyperPalette,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        // Records source positions for tooling only; no behaviour depends on this string.
        ComposerKt.sourceInformation(composer, "C221@10136L87,222@10244L386:AiAdvisorScreen.kt#3ers3l")
        // Nothing changed since the last composition: reuse the previous output
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                1457552895, changed, -1,
                "com.pririnix.sentinel.ui.screens.AiAnalysisChatTab.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AiAdvisorScreen.kt:221)",
            )
        }
        TextKt.Text__4IGK_g(
            "Chưa có báo cáo AI nào", null, palette.getTextPrimary_0d7_KjU(), 0L,
            null, FontWeight.SemiBold, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
            composer, 196614, 0, 131034,
        )
        // The hint uses the secondary colour at 12 sp with a 4 dp top gap, so it reads as
        // subordinate to the heading above it.
        val textSecondary = palette.getTextSecondary_0d7_KjU()
        val sp = TextUnitKt.getSp(12)
        TextKt.Text__4IGK_g(
            "Hãy quét LAN / Wi-Fi / đọc RouterOS trước để Snapshot có đủ dữ liệu thực tế, sau đó bấm 'Phân tích Snapshot ngay' để AI chỉ rõ nguyên nhân, bất thường và bước kiểm tra an toàn.",
            Modifier.padding(top = 4.dp), textSecondary, sp, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
            null, null, composer, 3126, 0, 131056,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
