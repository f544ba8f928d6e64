/*
 * Robolectric tests through MainActivity and the stub panel: invite stats, commission transfer and
 * USDT withdrawal, and a support-chat round trip, checked by screen text and the stub's recorded
 * state.
 */
package com.telsalor.proxy.lite

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Invite and commission, support chat, through MainActivity. */
class InviteChatTest : AppRun() {
    @Test
    fun inviteMakesACodeShowsStatsTransfersAndWithdraws() {
        logIn()
        click("邀请")
        waitText("已邀请：3 人\n已确认佣金：¥45\n待确认佣金：¥8\n可用佣金：¥30\n佣金比例：10%")
        val code = panel.user("demo@example.com")!!.getString("invite_code")
        assertTrue(code.isNotEmpty() && "邀请码：$code" in screenText())

        type("划转金额", "")
        click("划转到余额")
        waitText("请输入正确的金额")
        type("划转金额", "10")
        click("划转到余额")
        waitText("可用佣金：¥20")
        // Amounts are in cents: moving ¥10 leaves ¥20 of commission and a 2250 balance, and the
        // withdrawal then takes the remaining 2000.
        assertEquals(2250L, panel.user("demo@example.com")!!.getLong("balance"))

        click("提现到USDT")
        type("收款账号", "TX-wallet-1")
        click("申请提现")
        waitText("提现申请已提交")
        assertEquals(listOf("demo@example.com", "USDT", "TX-wallet-1", 2000L), panel.withdrawTickets.single())
    }

    @Test
    fun chatSendsToTheRelayAndShowsSupportsReply() {
        logIn()
        click("客服")
        type("输入消息", "节点连不上")
        click("发送")
        waitText("我：节点连不上")
        assertEquals(listOf("节点连不上"), panel.chat("demo@example.com"))
        panel.reply("demo@example.com", "请切换到日本节点试试")
        // Advancing the paused main looper three seconds lets delayed tasks run, so the stub's
        // reply can reach the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitText("客服：请切换到日本节点试试")
    }
}
