package com.telsalor.proxy.lite

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

object VlessLink {
    fun parseAll(subscriptionText: String): List<Node> =
        subscriptionText.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("vless://") }
            .mapNotNull { runCatching { parse(it) }.getOrNull() }
            .toList()

    @Throws(URISyntaxException::class)
    fun parse(link: String): Node {
        val u = URI(link)
        // error throws IllegalStateException, which parseAll's runCatching turns into a skipped
        // line.
        val uuid = u.userInfo?.takeIf { it.isNotEmpty() } ?: error("vless link missing uuid")
        val host = u.host?.takeIf { it.isNotEmpty() } ?: error("vless link missing host")
        val port = if (u.port > 0) u.port else 443
        val q = parseQuery(u.rawQuery ?: "")
        val name = u.rawFragment
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
            ?.takeIf { it.isNotEmpty() }
            ?: host // no usable fragment: fall back to the host as the display name
        // Absent parameters become empty strings; security and type default to none and tcp, and
        // sni wins over servername.
        return Node(
            name = name,
            uuid = uuid,
            address = host,
            port = port,
            flow = q["flow"] ?: "",
            realityPublicKey = q["pbk"] ?: "",
            realityShortId = q["sid"] ?: "",
            realityServerName = q["sni"] ?: q["servername"] ?: "",
            security = (q["security"] ?: "none").lowercase(),
            network = (q["type"] ?: "tcp").lowercase(),
            wsPath = q["path"] ?: "",
            wsHost = q["host"] ?: "",
            fingerprint = q["fp"] ?: "",
        )
    }

    /**
     * Keys stay undecoded, and a repeated key keeps its last value because associate overwrites
     * earlier pairs.
     */
    private fun parseQuery(rawQuery: String): Map<String, String> =
        rawQuery.split('&').filter { it.isNotEmpty() }.associate { param ->
            val eq = param.indexOf('=')
            // A bare parameter such as flag maps to an empty value.
            if (eq < 0) {
                param to ""
            } else {
                val key = param.substring(0, eq)
                // Bad percent escapes make decode throw, so the raw text is kept; a plus sign
                // decodes to a space.
                val value = runCatching {
                    URLDecoder.decode(param.substring(eq + 1), "UTF-8")
                }.getOrDefault(param.substring(eq + 1))
                key to value
            }
        }
}
