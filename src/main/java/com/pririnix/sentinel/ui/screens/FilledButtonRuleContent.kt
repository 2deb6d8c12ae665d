package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GppGood
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.TextUnitKt
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.model.AiSuggestedRule

/**
 * Content of a filled button for one suggested rule: a shield icon, a 6 dp gap, then a short
 * summary.
 */
internal class FilledButtonRuleContent(
    private val rule: AiSuggestedRule,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C281@13702L55,282@13794L28,283@13859L72:AiAdvisorScreen.kt#3ers3l")
        // Nothing changed since the last composition: reuse the previous output
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                1754768390, changed, -1,
                "com.pririnix.sentinel.ui.screens.AiAnalysisChatTab.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AiAdvisorScreen.kt:281)",
            )
        }
        // No content description is set; the text next to the icon carries the meaning.
        IconKt.Icon_ww6aTOc(
            Icons.Rounded.GppGood,
            null,
            Modifier.size(16.dp),
            0L, composer, 432, 8,
        )
        SpacerKt.Spacer(
            Modifier.width(6.dp),
            composer, 6,
        )
        // take(36) caps the reason at 36 characters. A 50-character reason shows only its first
        // 36, a shorter one shows in full, and an empty one leaves "()".
        TextKt.Text__4IGK_g(
            "Chặn ${rule.value} (${rule.reason.take(36)})", null,
            0L, TextUnitKt.getSp(11.5), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
            composer, 3072, 0, 131062,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
