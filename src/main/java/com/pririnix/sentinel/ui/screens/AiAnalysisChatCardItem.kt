/*
 * Shows the AI analysis chat as one LazyColumn item inside a HyperCard. It reads none of the
 * states itself and passes every holder to AiAnalysisChatCardContent unchanged, so reads and
 * writes of the mode, question, busy flag, config, messages and status note happen there.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pririnix.sentinel.model.AiAnalysisMode
import com.pririnix.sentinel.model.AiMessage
import com.pririnix.sentinel.model.AiProviderConfig
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun LazyItemScope.AiAnalysisChatCardItem(
    palette: HyperPalette,
    selectedMode: MutableState<AiAnalysisMode>,
    customQuestion: MutableState<String>,
    vm: MainViewModel,
    aiBusy: State<Boolean>,
    aiConfig: State<AiProviderConfig>,
    aiMessages: State<List<AiMessage>>,
    statusNote: State<String>,
) {
        // Uses HyperCard's default padding, so the chat content sits closer to the card edge than
        // the 18 dp empty card.
        HyperCard {
                AiAnalysisChatCardContent(
                    palette,
                    selectedMode,
                    customQuestion,
                    vm,
                    aiBusy,
                    aiConfig,
                    aiMessages,
                    statusNote,
                )
        }
}
