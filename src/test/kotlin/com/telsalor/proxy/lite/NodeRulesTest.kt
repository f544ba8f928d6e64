/*
 * Plain JUnit checks of the node logic: health from probe history, SmartRanker ordering and
 * picking, the FailoverDecider state machine, per-app VPN plans, XrayConfig output and VLESS link
 * parsing. Health maps are keyed by node name through byName.
 */
package com.telsalor.proxy.lite

import com.telsalor.proxy.lite.FailoverDecider.Decision
import com.telsalor.proxy.lite.NodeHealthState.CONGESTED
import com.telsalor.proxy.lite.NodeHealthState.DOWN
import com.telsalor.proxy.lite.NodeHealthState.HEALTHY
import com.telsalor.proxy.lite.NodeHealthState.UNKNOWN
import com.telsalor.proxy.lite.NodeHealthState.UNREACHABLE
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The rules that nodes, connecting, routing and failover rest on. */
class NodeRulesTest {
    /**
     * Every test node shares id, host and port 443, so nodes differ only by their fragment name.
     */
    private fun node(name: String) = VlessLink.parse("vless://id@h.example:443#$name")
    private val fav = node(SmartRanker.PREFERRED_NAME)
    private val a = node("a")
    private val b = node("b")
    private fun health(vararg states: Pair<Node, NodeHealth>) = states.associate { (n, h) -> n.name to h }
    private val byName: (Node) -> String = { it.name }

    @Test
    fun healthFollowsTheProbeHistory() {
        assertEquals(NodeHealth(UNKNOWN, null), NodeHealth.of(emptyList()))
        // A failure then a success is HEALTHY; 301 ms alone is CONGESTED; half of four probes
        // failing is CONGESTED despite 60 ms; two trailing failures are UNREACHABLE and three are
        // DOWN, both keeping 60 ms.
        assertEquals(NodeHealth(HEALTHY, 80), NodeHealth.of(listOf(null, 80)))
        assertEquals(NodeHealth(CONGESTED, 301), NodeHealth.of(listOf(301)))
        assertEquals(NodeHealth(CONGESTED, 60), NodeHealth.of(listOf(null, 50, null, 60)))
        assertEquals(NodeHealth(UNREACHABLE, 60), NodeHealth.of(listOf(60, null, null)))
        assertEquals(NodeHealth(DOWN, 60), NodeHealth.of(listOf(60, null, null, null)))
    }

    @Test
    fun rankSortsByStateThenLatencyThenListOrder() {
        val c = node("c")
        val h = health(fav to NodeHealth(DOWN, 10), a to NodeHealth(HEALTHY, 90), b to NodeHealth(HEALTHY, 40), c to NodeHealth(CONGESTED, 5))
        // State outranks latency: healthy b (40) and a (90), congested c despite 5 ms, the
        // unprobed node, then DOWN fav despite 10 ms.
        assertEquals(listOf(b, a, c, node("new"), fav), SmartRanker.rank(listOf(fav, a, b, c, node("new")), h, byName))
    }

    @Test
    fun pickBestTakesTheFavouriteOnlyWhileHealthyAndNearTheFastest() {
        val nodes = listOf(a, fav, b)
        // Against a 100 ms leader the favourite is kept at 220 ms and dropped at 221; an excluded
        // favourite is skipped, the unprobed b beats DOWN nodes, and a lone DOWN node gives null.
        assertEquals(fav, SmartRanker.pickBest(nodes, health(fav to NodeHealth(HEALTHY, 220), a to NodeHealth(HEALTHY, 100)), byName))
        assertEquals(a, SmartRanker.pickBest(nodes, health(fav to NodeHealth(HEALTHY, 221), a to NodeHealth(HEALTHY, 100)), byName))
        assertEquals(b, SmartRanker.pickBest(nodes, health(fav to NodeHealth(HEALTHY, 10), b to NodeHealth(HEALTHY, 50)), byName, exclude = setOf(fav.name)))
        assertEquals(b, SmartRanker.pickBest(nodes, health(a to NodeHealth(DOWN, null), fav to NodeHealth(DOWN, null)), byName))
        assertEquals(null, SmartRanker.pickBest(listOf(a), health(a to NodeHealth(DOWN, null)), byName))
    }

    @Test
    fun failoverSwitchesAfterTwoFailuresSkipsTriedNodesKeepsTheCooldownAndGivesUp() {
        // One failure does nothing; the second switches a to b. After recordSwitch, two more
        // failures wait out COOLDOWN_MS, then pick fav, skipping the tried a. With a success
        // between two failures, even Long.MAX_VALUE brings no switch; one more failure gives
        // GiveUp with every node tried, just 1 ms after the last switch.
        val decider = FailoverDecider()
        decider.beginSession("a")
        decider.onLivenessResult(false)
        assertEquals(Decision.None, decider.decide(0, listOf(a, b, fav), "a"))
        decider.onLivenessResult(false)
        assertEquals(Decision.SwitchTo(b), decider.decide(0, listOf(a, b, fav), "a"))
        decider.recordSwitch(0, "a")
        repeat(2) { decider.onLivenessResult(false) }
        assertEquals(Decision.None, decider.decide(FailoverDecider.COOLDOWN_MS - 1, listOf(a, b, fav), "b"))
        assertEquals(Decision.SwitchTo(fav), decider.decide(FailoverDecider.COOLDOWN_MS, listOf(a, b, fav), "b"))
        decider.recordSwitch(FailoverDecider.COOLDOWN_MS, "b")
        decider.onLivenessResult(false)
        decider.onLivenessResult(true)
        decider.onLivenessResult(false)
        assertEquals(Decision.None, decider.decide(Long.MAX_VALUE, listOf(a, b, fav), fav.name))
        decider.onLivenessResult(false)
        assertEquals(Decision.GiveUp, decider.decide(FailoverDecider.COOLDOWN_MS + 1, listOf(a, b, fav), fav.name))
    }

    @Test
    fun appRoutingFollowsModeAndDirection() {
        val picked = CustomRouting(CustomDirection.ONLY_PICKED, "org.app")
        // ONLY_PICKED allows just the picked package; EXCLUDE_PICKED disallows it and the own
        // package; a blank package or GLOBAL mode disallows only the own package.
        assertEquals(VpnAppPlan(setOf("org.app"), emptySet()), VpnAppRouting.plan(RoutingModeKind.CUSTOM, picked, "own"))
        assertEquals(VpnAppPlan(emptySet(), setOf("own", "org.app")),
            VpnAppRouting.plan(RoutingModeKind.CUSTOM, picked.copy(direction = CustomDirection.EXCLUDE_PICKED), "own"))
        assertEquals(VpnAppPlan(emptySet(), setOf("own")), VpnAppRouting.plan(RoutingModeKind.CUSTOM, picked.copy(packageName = " "), "own"))
        assertEquals(VpnAppPlan(emptySet(), setOf("own")), VpnAppRouting.plan(RoutingModeKind.GLOBAL, picked, "own"))
    }

    @Test
    fun xrayConfigCarriesSecurityTransportAndModeRouting() {
        val reality = VlessLink.parse("vless://id@r.example:8443?security=reality&sni=s.example&fp=chrome&pbk=KEY&sid=ab&flow=xtls-rprx-vision#R")
        // For REALITY the flow passes through, realitySettings must match that exact JSON, and
        // RULE mode adds the three geo rules.
        val root = JSONObject(XrayConfig.build(reality, RoutingModeKind.RULE))
        assertEquals(10808, root.getJSONArray("inbounds").getJSONObject(0).getInt("port"))
        val proxy = root.getJSONArray("outbounds").getJSONObject(0)
        val server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("r.example:8443:xtls-rprx-vision", "${server.getString("address")}:${server.getInt("port")}:" +
            server.getJSONArray("users").getJSONObject(0).getString("flow"))
        assertEquals("""{"serverName":"s.example","fingerprint":"chrome","publicKey":"KEY","shortId":"ab"}""",
            proxy.getJSONObject("streamSettings").getJSONObject("realitySettings").toString())
        val rules = root.getJSONObject("routing").getJSONArray("rules").toString()
        assertEquals(true, "geoip:cn" in rules && "geosite:cn" in rules && "geoip:private" in rules)

        val ws = VlessLink.parse("vless://id@w.example:443?security=tls&type=ws&path=%2Fray&host=cdn.example#W")
        // A ws link: the path is URL-decoded, host becomes the Host header, the TLS server name
        // falls back to the address, and GLOBAL mode has no geoip:cn rule.
        val stream = JSONObject(XrayConfig.build(ws, RoutingModeKind.GLOBAL)).getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")
        val wsSettings = stream.getJSONObject("wsSettings")
        assertEquals("/ray cdn.example", wsSettings.getString("path") + " " + wsSettings.getJSONObject("headers").getString("Host"))
        assertEquals("w.example", stream.getJSONObject("tlsSettings").getString("serverName"))
        assertFalse("geoip:cn" in XrayConfig.build(ws, RoutingModeKind.GLOBAL))
    }

    @Test
    fun vlessLinkReadsItsPartsWithDefaults() {
        val n = VlessLink.parse("vless://uid@h.example?type=WS&path=%2Fp&security=TLS&sni=a&servername=b#%E9%A6%99%E6%B8%AF%2001")
        // The port defaults to 443, type and security are lowercased, sni wins over servername,
        // and the fragment is decoded into the name; without a fragment the host is the name.
        // parseAll trims lines and drops links without a user and lines that are not vless.
        assertEquals(Node("香港 01", "uid", "h.example", 443, "", "", "", "a", "tls", "ws", "/p", "", ""), n)
        assertEquals("h.example", VlessLink.parse("vless://uid@h.example:1").name)
        assertEquals(listOf("x"), VlessLink.parseAll("vless://@h.example:1#bad\n vless://u@h.example:2#x \nss://y").map { it.name })
    }
}
