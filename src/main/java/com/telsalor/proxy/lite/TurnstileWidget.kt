package com.telsalor.proxy.lite

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A bare WebView hosting the Cloudflare Turnstile widget, driven by
 * [buildTurnstileHtml] and the [TurnstileBridge] token callbacks. Top-level
 * navigation is blocked so the page stays on the widget.
 */
@SuppressLint("SetJavaScriptEnabled")
fun createTurnstileWebView(
    context: Context,
    siteKey: String,
    baseUrl: String,
    onToken: (String) -> Unit,
    onExpired: () -> Unit,
    onError: () -> Unit,
): WebView = WebView(context).apply {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    webViewClient = object : WebViewClient() {
        // Returning true cancels every navigation the page attempts, so the widget page is never
        // replaced.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
    }
    // Registered before the page loads, so its callbacks can find "Android" as soon as they run.
    addJavascriptInterface(TurnstileBridge(onToken, onExpired, onError), "Android")
    loadDataWithBaseURL(baseUrl, buildTurnstileHtml(siteKey), "text/html", "UTF-8", null)
}
