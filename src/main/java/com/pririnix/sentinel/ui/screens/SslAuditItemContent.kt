/*
 * Wraps the SSL audit content in a HyperCard so it can be placed as a lazy-list item. Every state
 * holder and the view model pass straight through unchanged, so the list's owner keeps control of
 * host, port, busy and result state.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pririnix.sentinel.model.SslCertAuditResult
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

/** SSL/TLS scanner card backed by [SslAuditCardContent]. */
@Composable
internal fun LazyItemScope.SslAuditItemContent(
    palette: HyperPalette,
    model: MainViewModel,
    sslHost: MutableState<String>,
    sslPort: MutableState<String>,
    sslBusy: State<Boolean>,
    sslResult: State<SslCertAuditResult?>,
) {
        // HyperCard's content lambda supplies the ColumnScope receiver that SslAuditCardContent
        // requires.
        HyperCard(
            content = { SslAuditCardContent(
                palette = palette,
                model = model,
                sslHost = sslHost,
                sslPort = sslPort,
                sslBusy = sslBusy,
                sslResult = sslResult,
            ) },
        )
    }
