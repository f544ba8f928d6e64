/*
 * Sends a best-effort POST that reports a node name and kind to a relay endpoint. The call is
 * skipped when no relay URL is set, and any error is swallowed.
 */
package com.telsalor.proxy.lite

import java.net.HttpURLConnection
import java.net.URL

object NodeReporter {
    fun report(relayUrl: String?, nodeName: String, kind: String, panelToken: String?) {
        // A null or blank relay URL returns before any connection is opened.
        val base = relayUrl?.takeIf { it.isNotBlank() } ?: return
        try {
            val connection = URL(NodeReport.endpoint(base)).openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = "POST"
                    connectTimeout = 5000
                    readTimeout = 5000
                    // The request carries the same headers ChatRelay builds from the panel token.
                    ChatRelay.requestHeaders(panelToken).forEach { (name, value) ->
                        setRequestProperty(name, value)
                    }
                    doOutput = true
                }
                connection.outputStream.use { stream ->
                    stream.write(NodeReport.body(nodeName, kind).toByteArray(Charsets.UTF_8))
                }
                // Reading responseCode makes the request complete. The status value itself is
                // discarded.
                connection.responseCode
            } finally {
                // The connection is disconnected in finally, even when writing the body throws.
                connection.disconnect()
            }
        } catch (e: Throwable) {
            // Reporting is best-effort; failures are ignored.
        }
    }
}
