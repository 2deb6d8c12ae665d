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
internal class SslAuditItemContent(
    private val palette: HyperPalette,
    private val model: MainViewModel,
    private val sslHost: MutableState<String>,
    private val sslPort: MutableState<String>,
    private val sslBusy: State<Boolean>,
    private val sslResult: State<SslCertAuditResult?>,
) : @Composable LazyItemScope.() -> Unit {
    /**
     * Each call builds a fresh card content holding those same references.
     */
    @Composable
    override fun LazyItemScope.invoke() {
        // The same state holders are passed straight through, so the card reads and writes the
        // caller's host, port, busy and result state.
        HyperCard(
            content = SslAuditCardContent(
                palette = palette,
                model = model,
                sslHost = sslHost,
                sslPort = sslPort,
                sslBusy = sslBusy,
                sslResult = sslResult,
            ),
        )
    }
}
