/*
 * Turns one Node and a routing mode into an Xray JSON string: a local SOCKS inbound with sniffing,
 * the VLESS proxy outbound followed by direct and block outbounds, and routing rules. build
 * assembles the parts, asking streamSettings for the node's TLS or REALITY and WebSocket settings
 * and routing for the rule list.
 */
package com.telsalor.proxy.lite

import org.json.JSONArray
import org.json.JSONObject

/**
 * 由节点生成给 LiteVpnService（EXTRA_CONFIG）的 Xray JSON 配置：
 * 本机 SOCKS 入站 127.0.0.1:10808（TunnelCheck 探这个口），VLESS 出站，按路由模式分流。
 */
object XrayConfig {
    const val SOCKS_PORT = 10808

    fun build(node: Node, mode: RoutingModeKind): String {
        val inbound = JSONObject()
            .put("tag", "socks")
            .put("listen", "127.0.0.1")
            .put("port", SOCKS_PORT)
            .put("protocol", "socks")
            .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
            .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray(listOf("http", "tls"))))
        val user = JSONObject().put("id", node.uuid).put("encryption", "none")
        // An empty flow leaves the key out instead of sending an empty string.
        if (node.flow.isNotEmpty()) user.put("flow", node.flow)
        val server = JSONObject().put("address", node.address).put("port", node.port).put("users", JSONArray().put(user))
        val proxy = JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", streamSettings(node))
        // The proxy outbound must stay first: the tests read outbounds[0] as the VLESS server, and
        // the rules route by the proxy and direct tags.
        val outbounds = JSONArray()
            .put(proxy)
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            .put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(inbound))
            .put("outbounds", outbounds)
            .put("routing", routing(mode))
            .toString()
    }

    private fun streamSettings(node: Node): JSONObject {
        val stream = JSONObject().put("network", node.network).put("security", node.security)
        // Security other than tls or reality adds no settings block. For tls the server name falls
        // back to the address (w.example for a link without sni); reality keeps an empty server
        // name as is and defaults the fingerprint to chrome.
        when (node.security) {
            "tls" -> stream.put("tlsSettings", JSONObject()
                .put("serverName", node.realityServerName.ifEmpty { node.address })
                .put("fingerprint", node.fingerprint))
            "reality" -> stream.put("realitySettings", JSONObject()
                .put("serverName", node.realityServerName)
                .put("fingerprint", node.fingerprint.ifEmpty { "chrome" })
                .put("publicKey", node.realityPublicKey)
                .put("shortId", node.realityShortId))
        }
        if (node.network == "ws") {
            // A link without a path gets /.
            val ws = JSONObject().put("path", node.wsPath.ifEmpty { "/" })
            if (node.wsHost.isNotEmpty()) ws.put("headers", JSONObject().put("Host", node.wsHost))
            stream.put("wsSettings", ws)
        }
        return stream
    }

    /** RULE：国内与私有地址直连（geosite.dat / geoip.dat），其余走代理；GLOBAL / CUSTOM：全部走代理。 */
    private fun routing(mode: RoutingModeKind): JSONObject {
        val rules = JSONArray()
        if (mode == RoutingModeKind.RULE) {
            rules.put(JSONObject().put("type", "field").put("ip", JSONArray(listOf("geoip:private", "geoip:cn"))).put("outboundTag", "direct"))
            rules.put(JSONObject().put("type", "field").put("domain", JSONArray(listOf("geosite:cn"))).put("outboundTag", "direct"))
        }
        // This catch-all comes after the two direct rules, so in RULE mode those match first.
        rules.put(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "proxy"))
        return JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules)
    }
}
