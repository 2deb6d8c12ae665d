package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.unit.Dp

import com.pririnix.sentinel.ui.components.HyperComponentsKt
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * Lazy list item that wraps the no-report text in a HyperCard.
 */
internal class AiAnalysisChatEmptyCard(
    private val palette: HyperPalette,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C220@10114L534,220@10087L561:AiAdvisorScreen.kt#3ers3l")
        // Nothing changed since the last composition: reuse the previous output
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                1948078690, changed, -1,
                "com.pririnix.sentinel.ui.screens.AiAnalysisChatTab.<anonymous>.<anonymous>.<anonymous> (AiAdvisorScreen.kt:220)",
            )
        }
        // Passes 18 dp as the third argument, where AiAnalysisChatCardItem passes 0f.
        HyperComponentsKt.HyperCard_o3XDK20(
            null, 0f, Dp.constructor_impl(18f), null,
            ComposableLambdaKt.rememberComposableLambda(
                1457552895, true,
                AiAnalysisChatNoReportText(palette),
                composer, 54,
            ),
            composer, 24960, 11,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
