/*
 * Tests whether traffic really passes through the local tunnel. It requests a fixed URL via the
 * SOCKS proxy on loopback at XrayConfig.SOCKS_PORT and returns false on any exception.
 */
package com.telsalor.proxy.lite

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

/**
 * 隧道真实连通性探测：经本机代理口 10808 走 SOCKS 连 generate_204。
 */
object TunnelCheck {
    const val CHECK_URL = "http://www.gstatic.com/generate_204"

    fun probeOnce(timeoutMs: Int = 6_000): Boolean = try {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", XrayConfig.SOCKS_PORT))
        val conn = URL(CHECK_URL).openConnection(proxy) as HttpURLConnection
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.instanceFollowRedirects = false
        // Any positive status counts as success, not only 204; redirects are not followed, so a
        // 3xx also succeeds.
        try { conn.responseCode > 0 } finally { conn.disconnect() }
    } catch (_: Throwable) {
        false
    }
}
