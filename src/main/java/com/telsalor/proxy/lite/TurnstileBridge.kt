package com.telsalor.proxy.lite

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * 注入给 Turnstile 小组件 WebView 的 JS 桥：把 widget 的结果回调转发到已配置的处理函数。
 * 方法在 WebView 的 JavaBridge 线程被调用，统一 post 回主线程。
 * token / expired / error 三路各自一个回调。
 */
internal class TurnstileBridge(
    private val onToken: (String) -> Unit,
    private val onExpired: () -> Unit,
    private val onError: () -> Unit,
) {
    /**
     * Bound to the main looper so handlers always run on the main thread, whichever thread calls
     * the bridge.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Without this annotation page script cannot call the method.
     */
    @JavascriptInterface
    fun onTurnstileToken(token: String) {
        mainHandler.post { onToken(token) }
    }

    @JavascriptInterface
    fun onTurnstileExpired() {
        mainHandler.post { onExpired() }
    }

    @JavascriptInterface
    fun onTurnstileError() {
        mainHandler.post { onError() }
    }
}
