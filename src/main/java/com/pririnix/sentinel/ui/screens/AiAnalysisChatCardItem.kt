package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaKt

import com.pririnix.sentinel.model.AiAnalysisMode
import com.pririnix.sentinel.model.AiMessage
import com.pririnix.sentinel.model.AiProviderConfig
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperComponentsKt
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * Lazy list item that wraps the chat content in a HyperCard. The state holders are passed on
 * unread, so this item never reads their values itself.
 */
internal class AiAnalysisChatCardItem(
    private val palette: HyperPalette,
    private val selectedMode: MutableState<AiAnalysisMode>,
    private val customQuestion: MutableState<String>,
    private val vm: MainViewModel,
    private val aiBusy: State<Boolean>,
    private val aiConfig: State<AiProviderConfig>,
    private val aiMessages: State<List<AiMessage>>,
    private val statusNote: State<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C157@6987L2983,157@6977L2993:AiAdvisorScreen.kt#3ers3l")
        // Nothing changed since the last composition: reuse the previous output
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Tracing starts only after the skip check, so a skipped call returns without needing a
        // matching traceEventEnd.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                1993759806, changed, -1,
                "com.pririnix.sentinel.ui.screens.AiAnalysisChatTab.<anonymous>.<anonymous>.<anonymous> (AiAdvisorScreen.kt:157)",
            )
        }
        HyperComponentsKt.HyperCard_o3XDK20(
            null, 0f, 0f, null,
            ComposableLambdaKt.rememberComposableLambda(
                339309787, true,
                AiAnalysisChatCardContent(
                    palette,
                    selectedMode,
                    customQuestion,
                    vm,
                    aiBusy,
                    aiConfig,
                    aiMessages,
                    statusNote,
                ),
                composer, 54,
            ),
            composer, 24576, 15,
        )
        // Must pair with the traceEventStart above on every path that reaches here.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
