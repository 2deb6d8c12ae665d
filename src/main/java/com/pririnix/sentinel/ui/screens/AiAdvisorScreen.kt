/*
 * Builds the AI tab as a two-part screen switched by a segmented control. One part holds the
 * analysis chat; the other holds provider settings, the credential vault, VPS sync and OTA
 * updates. Repository and view-model flows are collected as Compose state once at the top. Those
 * states, together with locally remembered form fields, are passed into the card composables. The
 * final helper adapts that state-based call to a plain-value one by reading each State's value
 * before delegating.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.model.AiAnalysisMode
import com.pririnix.sentinel.model.OtaUpdateInfo
import com.pririnix.sentinel.model.VpsSyncConfig
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.components.HyperSegmentedTabs
import com.pririnix.sentinel.ui.theme.HyperPalette
import com.pririnix.sentinel.ui.theme.LocalHyperPalette
import java.io.File

/**
 * AI SOC tab: the analysis chat (modes, messages, suggested rules) and the settings & vault part
 * (AI provider, credential vault, VPS sync and OTA). The form fields start from the stored
 * configuration.
 */
@Composable
fun AiAdvisorScreen(
    model: MainViewModel,
    onRequestBiometric: (String, () -> Unit) -> Unit,
    onInstallApk: (File) -> Unit
) {
    val palette = LocalHyperPalette.current
    val repo = model.repo
    // collectAsState subscribes while this screen is composed, so any flow emission recomposes the
    // screen and the cards that read it.
    val aiConfig = repo.aiConfig.collectAsState()
    val aiMessages = repo.aiMessages.collectAsState()
    val devices = repo.devices.collectAsState()
    val wifiScan = repo.wifiScan.collectAsState()
    val alerts = repo.alerts.collectAsState()
    val vpsConfig = repo.vpsConfig.collectAsState()
    val bioLock = repo.biometricLockEnabled.collectAsState()
    val flagSecure = repo.flagSecureEnabled.collectAsState()
    val mtRest = model.mtRestSnapshot.collectAsState()
    val aiBusy = model.aiBusy.collectAsState()
    val statusNote = model.aiStatusNote.collectAsState()
    val vpsBusy = model.vpsBusy.collectAsState()
    val vpsNote = model.vpsNote.collectAsState()
    val otaStatus = model.otaStatus.collectAsState()
    val otaUpdate = model.otaUpdateInfo.collectAsState()
    val otaBusy = model.otaBusy.collectAsState()
    val otaProgress = model.otaDownloadProgress.collectAsState()

    // Sub-tab index: 0 shows the analysis chat, and any other value shows the settings part.
    val subTab = remember { mutableIntStateOf(0) }
    val selectedMode = remember { mutableStateOf(AiAnalysisMode.entries.first()) }
    val customQuestion = remember { mutableStateOf("") }
    // The form fields are seeded from the stored config only at first composition. remember has no
    // key, so later config changes do not overwrite edits in progress while the screen stays
    // composed.
    val baseUrl = remember { mutableStateOf(aiConfig.value.baseUrl) }
    val apiKey = remember { mutableStateOf(aiConfig.value.apiKey) }
    val selectedModel = remember { mutableStateOf(aiConfig.value.selectedModel) }
    val revealKey = remember { mutableStateOf(false) }
    val vpsUrl = remember { mutableStateOf(vpsConfig.value.baseUrl) }
    val vpsToken = remember { mutableStateOf(vpsConfig.value.apiToken) }
    val vpsAgent = remember { mutableStateOf(vpsConfig.value.agentName) }
    val vpsAutoSync = remember { mutableStateOf(vpsConfig.value.autoSyncOnWatchdog) }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            HyperSegmentedTabs(
                items = listOf("AI Phân tích", "Cài đặt & Vault"),
                selected = subTab.intValue,
                onSelect = { subTab.intValue = it }
            )
        }
        // The bottom padding keeps the last card clear of the floating bottom bar.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (subTab.intValue == 0) {
                item {
                    HyperCard {
                        // The first lambda sets the sub-tab to 1, which lets the chat content
                        // switch the screen to the settings part.
                        AiAnalysisChatContent({ subTab.intValue = 1 }, palette, aiConfig, devices, wifiScan, alerts, mtRest)
                    }
                }
                item { AiAnalysisChatCardItem(palette, selectedMode, customQuestion, model, aiBusy, aiConfig, aiMessages, statusNote) }
                // An empty message list shows a single placeholder card instead of any message
                // items.
                if (aiMessages.value.isEmpty()) {
                    item { AiAnalysisChatEmptyCard(palette) }
                } else {
                    // Items are keyed by message id so each item's state stays with its message as
                    // the list changes. LazyColumn throws on duplicate keys, so ids must be
                    // unique.
                    items(aiMessages.value.size, key = { aiMessages.value[it].id }) { idx ->
                        AiAnalysisChatItem(aiMessages.value, palette, model, idx)
                    }
                }
            } else {
                item {
                    AiSettingsCard(
                        palette, baseUrl, apiKey, revealKey, bioLock, onRequestBiometric, selectedModel,
                        model, aiBusy, aiConfig, statusNote
                    )
                }
                // The vault card receives the same apiKey and selectedModel states as the settings
                // card, so a change made in one is visible in the other.
                item { VaultCardItem(palette, model, apiKey, selectedModel, bioLock, onRequestBiometric, flagSecure) }
                item {
                    VpsOtaCardItem(
                        palette, vpsUrl, otaProgress, vpsToken, vpsAgent, vpsAutoSync, model, vpsBusy, vpsNote,
                        vpsConfig, onInstallApk, otaStatus, otaUpdate, otaBusy
                    )
                }
            }
        }
    }
}

/** The VPS and OTA card body as VpsOtaCardItem names it: AiSettingsAndVaultTab with the states read. */
@Composable
internal fun ColumnScope.VpsOtaCardContent(
    p: HyperPalette, vpsUrl: MutableState<String>, otaProgress: State<Float>, vpsToken: MutableState<String>,
    vpsAgent: MutableState<String>, vpsAutoSync: MutableState<Boolean>, vm: MainViewModel, vpsBusy: State<Boolean>,
    vpsNote: State<String>, vpsConfig: State<VpsSyncConfig>, onInstallApk: (File) -> Unit, otaStatus: State<String>,
    otaUpdate: State<OtaUpdateInfo?>, otaBusy: State<Boolean>
) = AiSettingsAndVaultTab(
    p, vpsUrl, vpsToken, vpsAgent, vpsAutoSync, vpsBusy.value, vpsNote.value, vpsConfig.value, vm,
    otaStatus.value, otaBusy.value, otaProgress.value, otaUpdate.value, onInstallApk
)
