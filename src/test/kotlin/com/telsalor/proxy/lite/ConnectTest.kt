/*
 * Robolectric tests that drive MainActivity against the stub panel through AppRun: they log in,
 * tap buttons by label, answer the VPN consent and hand each started intent to LiteVpnService by
 * hand. They check the intent extras, the generated Xray config, the app sets given to the VPN
 * builder, and failover, paced by advancing the main looper one check interval at a time.
 */
package com.telsalor.proxy.lite

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShadowVpnServiceBuilder

/** Nodes and latency, connect and disconnect, routing modes, failover, through MainActivity. */
class ConnectTest : AppRun() {
    @Test
    fun nodeListShowsEachLatencyAndTheClosedPortAsTimeout() {
        logIn()
        click("节点")
        waitText("美国 02  超时")
        assertTrue(Regex("""高速⚡️香港  \d+ms  正常""").containsMatchIn(screenText()))
        assertTrue(Regex("""日本 01  \d+ms  正常""").containsMatchIn(screenText()))
    }

    @Test
    fun smartConnectAndTappedNodeStartTheServiceAndDisconnectStopsIt() {
        logIn()
        waitText("智能选择：高速⚡️香港")
        click("智能连接")
        grantVpn()
        val start = deliverToService()
        assertEquals(LiteVpnService.ACTION_START, start.action)
        // With no routing mode chosen, the start intent carries RULE.
        assertEquals("RULE", start.getStringExtra(LiteVpnService.EXTRA_APP_MODE))
        // outbounds[0] is the VLESS proxy, whose port must equal the port the stub serves for the
        // smart pick.
        val vnext = JSONObject(start.getStringExtra(LiteVpnService.EXTRA_CONFIG)!!)
            .getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals(panel.nodePort("高速⚡️香港"), vnext.getInt("port"))
        waitText("已连接：高速⚡️香港")
        click("断开")
        assertEquals(LiteVpnService.ACTION_STOP, deliverToService().action)
        waitText("未连接")

        click("节点")
        click("日本 01")
        val tapped = deliverToService()
        assertEquals("日本 01", tapped.getStringExtra(LiteVpnService.EXTRA_NAME))
        waitText("日本 01  ")
        waitFor("connected mark") { "· 已连接" in screenText() }

        // A start sent right after a stop is queued behind it; the stop's stopSelf then destroys the service.
        click("返回")
        click("断开")
        deliverToService()
        // The tapped node's start is replayed after the stop and the service is destroyed; after
        // 500 ms the test expects no tunnel left running.
        service!!.run { onStartCommand(tapped, 0, 3); onDestroy() }
        service = null
        Thread.sleep(500)
        waitFor("no tunnel left by the destroyed service") { !LiteVpnService.isRunning }
    }

    @Test
    fun customModeHandsThePickedAppAndDirectionToTheTunnel() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for ((label, pkg) in listOf("beta 浏览器" to "org.example.beta", "Alpha Mail" to "org.example.alpha")) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        logIn()
        click("路由模式")
        click("自定义（按应用）")
        val text = screenText()
        // The picker must list Alpha Mail before beta 浏览器.
        assertTrue(text.indexOf("Alpha Mail") < text.indexOf("beta 浏览器"))
        click("beta 浏览器")
        click("所选应用不走代理")
        assertEquals("CUSTOM", prefs().getString(RoutingMode.LEGACY_PREF_KEY, null))
        click("返回")
        waitText("智能选择")
        click("智能连接")
        grantVpn()
        deliverToService()
        // Excluding the picked app disallows it together with the app's own package.
        waitFor("excluded app") { ShadowVpnServiceBuilder.disallowedApps == setOf(activity.packageName, "org.example.beta") }

        click("断开")
        deliverToService()
        waitText("未连接")
        click("路由模式")
        click("仅所选应用走代理")
        click("返回")
        click("智能连接")
        // No grantVpn here: the consent given earlier is remembered.
        deliverToService()
        // Only the picked app is allowed; the own package is not in the set.
        waitFor("only the picked app") { ShadowVpnServiceBuilder.allowedApps == setOf("org.example.beta") }
    }

    @Test
    fun failoverSwitchesAfterTwoFailedChecksReportsAndFinallyGivesUp() {
        logIn()
        click("节点")
        waitText("美国 02  超时")
        click("高速⚡️香港")
        grantVpn()
        deliverToService()
        waitFor("connected") { LiteVpnService.runningNodeName == "高速⚡️香港" }
        // The stand-in core forwards nothing, so every check through the tunnel fails.
        passCheck()
        passCheck()
        // Two failed checks move the tunnel to 日本 01, skipping 美国 02, whose probe timed out.
        waitText("高速⚡️香港 无法连通，已切换到 日本 01")
        assertEquals("日本 01", deliverToService().getStringExtra(LiteVpnService.EXTRA_NAME))
        waitFor("node report") { panel.reports.contains("高速⚡️香港" to "failover") }
        // Checks keep passing, at most eight, until every node has failed and the give-up text
        // shows.
        repeat(8) { if ("所有节点都无法连通" !in screenText()) passCheck() }
        waitText("所有节点都无法连通")
        assertTrue(panel.reports.contains("日本 01" to "failover"))
    }

    /** Lets the next tunnel check come due and waits until it has been decided. */
    private fun passCheck() {
        val looper = shadowOf(Looper.getMainLooper())
        // Runs every task due within one check interval on the paused looper, then waits until no
        // task is due any more, meaning the check has been decided.
        looper.idleFor(Duration.ofMillis(FailoverDecider.CHECK_INTERVAL_MS))
        waitFor("tunnel check") { looper.nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis() }
    }
}
