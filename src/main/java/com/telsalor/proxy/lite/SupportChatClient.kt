/*
 * Sends support chat messages to a relay and polls for replies over plain HttpURLConnection.
 * ChatRelay builds the URLs, bodies and headers and parses replies, while request does one
 * blocking HTTP exchange. Any failure reaches the caller as ChatRelayException.
 */
package com.telsalor.proxy.lite

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class SupportChatClient {
    fun send(relayUrl: String, userId: String, text: String, panelToken: String? = null): Long {
        val body = ChatRelay.sendBody(userId, text)
        val response = request("POST", ChatRelay.endpoint(relayUrl, "send"), body, panelToken)
        return ChatRelay.parseSendResponse(response)
            ?: throw ChatRelayException("客服服务返回异常，请稍后再试")
    }

    fun fetch(relayUrl: String, userId: String, afterId: Long, panelToken: String? = null): List<ChatMessage> {
        val base = ChatRelay.endpoint(relayUrl, "messages")
        // userId is URL-encoded, and afterId is appended as a number for the relay to return only
        // later messages.
        val query = "?user_id=${URLEncoder.encode(userId, "UTF-8")}&after_id=$afterId"
        val response = request("GET", base + query, null, panelToken)
        return ChatRelay.parseMessages(response)
    }

    private fun request(
        method: String,
        url: String,
        body: String?,
        panelToken: String?,
    ): String {
        // The URL is built outside the try, so a malformed URL throws its own exception instead of
        // ChatRelayException.
        val connection = (URL(url).openConnection() as HttpURLConnection)
        return try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            ChatRelay.requestHeaders(panelToken).forEach { (name, value) ->
                connection.setRequestProperty(name, value)
            }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // errorStream may be null, which the safe calls turn into empty text; on error the
            // body is read and then dropped.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                throw ChatRelayException(ChatRelay.errorMessage(code), code)
            }
            text
        } catch (e: ChatRelayException) {
            throw e
        } catch (_: Throwable) {
            throw ChatRelayException(ChatRelay.errorMessage(-1))
        } finally {
            // disconnect runs on success and on every failure path.
            connection.disconnect()
        }
    }
}
