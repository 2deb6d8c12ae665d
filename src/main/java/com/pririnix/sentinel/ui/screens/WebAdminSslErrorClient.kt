package com.pririnix.sentinel.ui.screens

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * 默认的 [WebViewClient] 会拒绝 SSL 错误；仅当用户允许 LAN 自签证书时继续加载，否则取消。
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
