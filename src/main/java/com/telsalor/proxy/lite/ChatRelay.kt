/*
 * Builds and reads the HTTP exchanges with the support relay. Callers get a URL from endpoint,
 * send requestHeaders with a sendBody payload, and turn the reply text into a message id or a
 * message list sorted by id. errorMessage maps a status code to user-facing text.
 */
package com.telsalor.proxy.lite

import org.json.JSONObject

/** 客服中转（relay）的接口约定：地址、请求头、请求体、返回解析与错误文案。 */
object ChatRelay {
    /**
     * Surrounding spaces and trailing slashes are trimmed first, so a relay of "x/ " with action
     * "fetch" gives "x/chat/fetch" and not "x//chat/fetch".
     */
    fun endpoint(relayUrl: String, action: String): String = relayUrl.trim().trimEnd('/') + "/chat/" + action

    /** 面板 token 原样放进 Authorization，和 PanelApi 一致；没有 token 时不带。 */
    fun requestHeaders(panelToken: String?): Map<String, String> = buildMap {
        put("Content-Type", "application/json")
        put("Accept", "application/json")
        if (!panelToken.isNullOrBlank()) put("Authorization", panelToken)
    }

    fun sendBody(userId: String, text: String): String =
        JSONObject().put("user_id", userId).put("text", text).toString()

    /** `{"id":n}` 里的正数消息 id；读不到时为 null。 */
    fun parseSendResponse(response: String): Long? =
        runCatching { JSONObject(response).optLong("id") }.getOrNull()?.takeIf { it > 0 }

    /** `{"messages":[{id,text,from,created_at}]}`，按 id 升序。 */
    fun parseMessages(response: String): List<ChatMessage> = try {
        // A missing field, a wrong type or malformed JSON all reach the catch below and become the
        // same fixed-message ChatRelayException.
        val arr = JSONObject(response).getJSONArray("messages")
        (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            // Only the exact value "support" in from marks a support message. A missing id throws,
            // while a missing text or created_at falls back to an empty string or 0.
            ChatMessage(m.getLong("id"), m.optString("text"), m.optString("from") == "support", m.optLong("created_at"))
        }.sortedBy { it.id }
    } catch (e: Exception) {
        throw ChatRelayException("客服服务返回异常，请稍后再试")
    }

    /**
     * -1 is the code for "no HTTP response at all", which is also ChatRelayException's default
     * httpCode.
     */
    fun errorMessage(code: Int): String = when (code) {
        -1 -> "连接客服服务失败，请检查网络"
        401, 403 -> "登录已失效，请重新登录"
        429 -> "发送太频繁，请稍后再试"
        in 500..599 -> "客服服务暂时不可用，请稍后再试"
        else -> "客服服务请求失败（HTTP $code）"
    }
}
