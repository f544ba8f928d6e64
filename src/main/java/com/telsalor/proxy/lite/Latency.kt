/*
 * Times a TCP connect in milliseconds and returns null on bad input or any failure; format shows
 * null as a timeout.
 */
package com.telsalor.proxy.lite

import java.net.InetSocketAddress
import java.net.Socket

object Latency {
  fun measureTcpMs(host: String, port: Int, timeoutMs: Int = 2500): Long? {
    if (host.isBlank() || port !in 1..65535 || timeoutMs <= 0) return null
    val start = System.nanoTime()
    return try {
      // The timing includes the host name lookup, because the address is resolved after start is
      // taken.
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, port), timeoutMs)
      }
      (System.nanoTime() - start) / 1_000_000L
    } catch (_: Exception) {
      null
    }
  }

  fun format(ms: Long?): String = if (ms == null) "超时" else "${ms}ms"
}
