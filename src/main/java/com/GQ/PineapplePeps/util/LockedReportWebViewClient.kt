/*
 * Blocks every navigation in a WebView by reporting each URL load as handled, so the displayed
 * report page is never replaced.
 */
package com.GQ.PineapplePeps.util

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal open class LockedReportWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean = true

    @Deprecated("Deprecated in Android")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = true
}
