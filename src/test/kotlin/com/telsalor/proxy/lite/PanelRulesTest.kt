/*
 * Plain JUnit checks of the Format, Orders and ChatRelay helpers and of PanelApi's parsing against
 * a real local HTTP server. The server answers every path with the current reply, so answering
 * sets the next response and returns the one shared PanelApi; it is stopped after each test.
 */
package com.telsalor.proxy.lite

import com.sun.net.httpserver.HttpServer
import com.telsalor.proxy.lite.Format.AccountAlert.EXPIRED
import com.telsalor.proxy.lite.Format.AccountAlert.OUT_OF_TRAFFIC
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules that the account, store, orders, invite and chat rest on, and PanelApi's parsing of the panel's shapes. */
class PanelRulesTest {
    private var reply = ""
    /**
     * Port 0 takes a free ephemeral loopback port, which api reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val api = PanelApi().apply { baseUrl = "http://127.0.0.1:${server.address.port}/" }

    private fun answering(body: String): PanelApi = api.also { reply = body }

    @After
    fun stop() = server.stop(0)

    @Test
    fun formatShowsTrafficMoneyAndPlanNames() {
        // Negative traffic shows 0 B and 2^51 bytes stays 2048 TB, so TB is the top unit; money is
        // in cents, whole amounts drop the decimals, and negatives put the sign before ¥.
        assertEquals(listOf("0 B", "1.5 KB", "1 MB", "2048 TB"), listOf(-5L, 1536L, 1L shl 20, 1L shl 51).map(Format::traffic))
        assertEquals(listOf("¥12", "¥12.05", "-¥0.50"), listOf(1200L, 1205L, -50L).map { Format.money(it) })
        // The trimmed subscription name wins; plan 0 with a blank name is 暂无套餐 even when mapped; a
        // blank mapped name falls back to 已开通套餐.
        assertEquals("订阅名", Format.planDisplayName(0, " 订阅名 ", emptyMap()))
        assertEquals("暂无套餐", Format.planDisplayName(0, " ", mapOf(0 to "x")))
        assertEquals("已知", Format.planDisplayName(2, null, mapOf(2 to "已知")))
        assertEquals("已开通套餐", Format.planDisplayName(3, null, mapOf(3 to " ")))
        assertEquals("—", Format.date(0))
        assertEquals("", Format.dateTime(-1))
    }

    @Test
    fun accountAlertsNeedAPlanAndRealLimits() {
        // Plan 0, or zero second and third values, gives no alerts; remaining(10, 4, 7) clamps to
        // 0, since 4 + 7 exceeds 10.
        assertEquals(listOf(EXPIRED, OUT_OF_TRAFFIC), Format.accountAlerts(1, 100, 10, 4, 6, 100).toList())
        assertEquals(emptySet<Format.AccountAlert>(), Format.accountAlerts(1, 0, 0, 4, 6, 100))
        assertEquals(emptySet<Format.AccountAlert>(), Format.accountAlerts(0, 100, 10, 4, 6, 100))
        assertEquals(0L, Format.remaining(10, 4, 7))
    }

    @Test
    fun noticeContentLosesARepeatedTitle() {
        // A repeated title and the punctuation after it are stripped, even twice; content that is
        // only the title becomes empty; a blank title just trims.
        assertEquals("body", Format.dedupeNoticeContent("A", "A: A. body"))
        assertEquals("", Format.dedupeNoticeContent("维护", "维护。"))
        assertEquals("B", Format.dedupeNoticeContent(" ", " B "))
    }

    @Test
    fun ordersFindTheNewestPendingAndTheUnpaidError() {
        fun order(no: String, status: Int, at: Long) = UserOrder(no, 1, "p", "month_price", 100, status, at)
        // The newest status-0 order with a non-blank trade number wins, so b at 2 beats the blank
        // one at 4.
        assertEquals("b", Orders.newestPending(listOf(order("a", 0, 1), order("b", 0, 2), order("c", 1, 3), order(" ", 0, 4)))!!.tradeNo)
        assertNull(Orders.newestPending(listOf(order("c", 3, 3))))
        assertEquals(listOf(true, false, false), listOf("您有未付款或开通中的订单", "未付款", null).map(Orders::isUnpaidOrderError))
    }

    @Test
    fun plansKeepOnlyPricedPeriodsAndSkipPlansWithoutAny() {
        val plans = answering("""{"data":[{"id":1,"name":"A","transfer_enable":"100","month_price":"1500","year_price":0,"reset_price":null},
            {"id":2,"name":"B","month_price":null}]}""").fetchPlans("t")
        // Zero and null prices are dropped, string numbers are read, and plan B, with no priced
        // period, is left out.
        assertEquals(listOf(Plan(1, "A", 100, listOf(PlanPeriod("month_price", "月付", 1500)))), plans)
    }

    @Test
    fun checkoutReadsEveryShapeOfItsData() {
        val shapes = mapOf(
            """{"type":1,"data":"https://pay/1"}""" to CheckoutResult("https://pay/1", null),
            """{"data":{"pay_url":"","checkout_url":"https://pay/2","qrcode":"https://qr/2"}}""" to CheckoutResult("https://pay/2", "https://qr/2"),
            """{"data":{"type":"url","data":"https://pay/3"}}""" to CheckoutResult("https://pay/3", null),
            """{"data":true}""" to CheckoutResult(null, null),
        )
        // Checkout accepts a bare URL string, checkout_url when pay_url is empty plus a QR code, a
        // nested type/data pair, and a bare true meaning no URL.
        for ((body, expected) in shapes) assertEquals(body, expected, answering(body).checkout("t", "T1", 1))
    }

    @Test
    fun ordersReadPlainAndPagedListsAndDropEntriesWithoutTradeNo() {
        val entry = """{"trade_no":"T1","plan_id":1,"plan":{"name":"A"},"period":"month_price","total_amount":1500,"status":0,"created_at":9}"""
        val expected = listOf(UserOrder("T1", 1, "A", "month_price", 1500, 0, 9))
        // Entries with a blank trade_no, or that are not objects, are dropped; paged data.data is
        // read; non-list data gives an empty list, while createOrder on an empty object throws.
        assertEquals(expected, answering("""{"data":[$entry,{"trade_no":""},3]}""").fetchOrders("t"))
        assertEquals(expected, answering("""{"data":{"data":[$entry],"total":1}}""").fetchOrders("t"))
        assertEquals(emptyList<UserOrder>(), answering("""{"data":"none"}""").fetchOrders("t"))
        assertThrows(PanelApiException::class.java) { answering("""{"data":{}}""").createOrder("t", 1, "month_price") }
    }

    @Test
    fun inviteReadsTheCodeFallbacksAndStatPositions() {
        // The first code is trimmed and stat is positional with numbers truncated; missing codes
        // fall back to invite_code, and missing stat entries or null data to zero or empty.
        assertEquals(InviteStats("C1", 3, 4500, 800, 10, 3000),
            answering("""{"data":{"codes":[{"code":" C1 "},{"code":"C2"}],"stat":[3,"4500",800.9,10,3000]}}""").fetchInvite("t"))
        assertEquals(InviteStats("C3", 2, 0, 0, 0, 0), answering("""{"data":{"codes":[],"invite_code":"C3","stat":[2]}}""").fetchInvite("t"))
        assertEquals(InviteStats("", 0, 0, 0, 0, 0), answering("""{"data":null}""").fetchInvite("t"))
    }

    @Test
    fun chatRelayParsesReplyAndMessagesAndNamesErrors() {
        assertEquals(7L, ChatRelay.parseSendResponse("""{"id":7}"""))
        // An id of 0 gives null; messages come back in id order, with from support marking
        // support's; non-JSON throws.
        assertNull(ChatRelay.parseSendResponse("""{"id":0}"""))
        assertEquals(listOf(ChatMessage(1, "hi", false, 5), ChatMessage(2, "hello", true, 6)),
            ChatRelay.parseMessages("""{"messages":[{"id":2,"text":"hello","from":"support","created_at":6},{"id":1,"text":"hi","from":"user","created_at":5}]}"""))
        assertThrows(ChatRelayException::class.java) { ChatRelay.parseMessages("<html>") }
        assertEquals(mapOf("Content-Type" to "application/json", "Accept" to "application/json", "Authorization" to "tok"), ChatRelay.requestHeaders("tok"))
        assertEquals(listOf("连接客服服务失败，请检查网络", "登录已失效，请重新登录", "发送太频繁，请稍后再试", "客服服务暂时不可用，请稍后再试", "客服服务请求失败（HTTP 404）"),
            listOf(-1, 401, 429, 502, 404).map(ChatRelay::errorMessage))
        // Nothing is expected to listen on port 1, so the connection fails and yields the -1
        // message.
        val error = assertThrows(ChatRelayException::class.java) { SupportChatClient().send("http://127.0.0.1:1", "u", "x") }
        assertEquals("连接客服服务失败，请检查网络", error.message)
    }
}
