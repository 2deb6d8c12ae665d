package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.model.AiMessage
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

// One chat bubble of the AI analysis list; user messages are styled apart from assistant replies.
@Composable
internal fun LazyItemScope.AiAnalysisChatItem(items: List<AiMessage>, palette: HyperPalette,
    vm: MainViewModel, idx: Int) {
        // idx must be a valid index into items. Only the exact role string "user" counts as a user
        // message; any other role renders as a reply.
        val m=items[idx]; val isUser=m.role=="user"
        HyperCard(cornerRadius=20.dp, padding=14.dp) {
            with(AiMessageContent(m, isUser, palette, vm)) { Content() }
        }
}
