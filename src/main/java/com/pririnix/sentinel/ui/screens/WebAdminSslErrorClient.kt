package com.pririnix.sentinel.ui.screens

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * The default [WebViewClient] refuses SSL errors; this one proceeds only when the user allows
 * self-signed LAN certificates, and cancels otherwise.
 */
class WebAdminSslErrorClient(
    private val allowSelfSignedLanState: MutableState<Boolean>,
) : WebViewClient() {
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        if (allowSelfSignedLanState.value) {
            handler?.proceed()
        } else {
            handler?.cancel()
        }
    }
}
