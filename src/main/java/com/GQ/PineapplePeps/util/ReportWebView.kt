/*
 * Builds a locked-down WebView for report HTML and prints it through the Android print framework.
 * printReport loads the HTML and waits for onPageFinished. It then wraps the WebView's own print
 * adapter in CleanupPrintDocumentAdapter, so the WebView is torn down when printing finishes. If
 * printing fails to start, or the render process dies, the WebView is destroyed at once and a
 * message goes to onError.
 */
package com.GQ.PineapplePeps.util

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * Creates a WebView for rendering report HTML with JavaScript, storage, file,
 * content and network access disabled.
 */
fun createHardenedReportWebView(context: Context): WebView {
    val webView = WebView(context)
    webView.settings.apply {
        javaScriptEnabled = false
        javaScriptCanOpenWindowsAutomatically = false
        domStorageEnabled = false
        databaseEnabled = false
        allowFileAccess = false
        allowContentAccess = false
        // Remote resources named in the report HTML are not fetched.
        blockNetworkLoads = true
        cacheMode = WebSettings.LOAD_NO_CACHE
        // With loadWithOverviewMode, the page is laid out at its full width and zoomed out to fit.
        useWideViewPort = true
        loadWithOverviewMode = true
        setSupportMultipleWindows(false)
        @Suppress("DEPRECATION")
        allowFileAccessFromFileURLs = false
        @Suppress("DEPRECATION")
        allowUniversalAccessFromFileURLs = false
        safeBrowsingEnabled = true
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }
    webView.webViewClient = LockedReportWebViewClient()
    return webView
}

fun WebView.loadReportHtml(html: String) {
    // Relative URLs in the HTML resolve against this https base instead of a file or data origin.
    loadDataWithBaseURL(REPORT_BASE_URL, html, "text/html", "UTF-8", null)
}

fun WebView.destroyReportWebView() {
    // Loading stops and the page is blanked before destroy(), and destroy() comes last because the
    // WebView cannot be used after it. The about:blank load also reaches onPageFinished, which is
    // why printReport ignores that URL.
    stopLoading()
    loadUrl("about:blank")
    clearHistory()
    removeAllViews()
    destroy()
}

/**
 * Loads the local report and opens the Android print framework for the user to
 * choose PDF or another installed printer. The WebView is destroyed by the print
 * adapter's cleanup, or right away if printing fails to start.
 */
@Suppress("DEPRECATION")
fun printReport(context: Context, html: String, onError: (String) -> Unit) {
    val webView = createHardenedReportWebView(context)
    // Guards against onPageFinished firing again, so the print dialog opens at most once per
    // WebView.
    var printStarted = false
    webView.webViewClient = object : LockedReportWebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            if (printStarted || url == "about:blank") return
            printStarted = true
            try {
                val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                // From here the adapter's onFinish owns destroying the WebView.
                val adapter = CleanupPrintDocumentAdapter(
                    delegate = view.createPrintDocumentAdapter("PineapplePeps_Report"),
                    onCleanup = { view.destroyReportWebView() }
                )
                printManager.print(
                    "PineapplePeps_Report",
                    adapter,
                    PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
                )
            } catch (error: Throwable) {
                view.destroyReportWebView()
                onError(error.message ?: "Unable to open the Android print dialog.")
            }
        }

        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail
        ): Boolean {
            onError("The report preview process stopped unexpectedly. Please try again.")
            view.destroyReportWebView()
            // Returning true tells WebView the crash was handled, so the app process is not
            // killed.
            return true
        }
    }
    webView.loadReportHtml(html)
}

/** Hands every print callback to delegate; when printing finishes, runs onCleanup once. */
internal class CleanupPrintDocumentAdapter(
    private val delegate: PrintDocumentAdapter,
    private val onCleanup: () -> Unit
) : PrintDocumentAdapter() {
    override fun onStart() = delegate.onStart()

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?
    ) = delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?
    ) = delegate.onWrite(pages, destination, cancellationSignal, callback)

    override fun onFinish() {
        // The finally block runs onCleanup even if the delegate's onFinish throws.
        try {
            delegate.onFinish()
        } finally {
            onCleanup()
        }
    }
}

private const val REPORT_BASE_URL = "https://appassets.androidplatform.net/report/"
