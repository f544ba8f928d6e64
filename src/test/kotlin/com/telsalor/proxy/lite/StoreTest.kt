/*
 * Logs in through MainActivity, then checks the account, notices, plan purchase and order screens
 * by the text shown on screen. Dates are built with `Format`, so the expectations follow its
 * output rather than fixed strings. Pay pages are checked through the ACTION_VIEW intent the
 * activity starts.
 */
package com.telsalor.proxy.lite

import android.content.DialogInterface
import android.content.Intent
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Account, notices, buying a plan and my orders, through MainActivity. */
class StoreTest : AppRun() {
    @Test
    fun accountShowsPlanTrafficExpiryAndBalance() {
        logIn()
        click("账户")
        waitText("邮箱：demo@example.com")
        // Used plus remaining must add up to the total (5 + 95 = 100 GB).
        val expected = "套餐：基础月付\n已用流量：5 GB\n剩余流量：95 GB\n总流量：100 GB\n" +
            "到期时间：${Format.date(4102444800)}\n余额：¥12.50"
        // Passing `screenText()` as the message prints the whole screen when the check fails.
        assertTrue(screenText(), expected in screenText())
        assertFalse("套餐已到期" in screenText() || "流量已用完" in screenText())
    }

    @Test
    fun accountAlertsForExpiredAndUsedUpPlans() {
        logIn("expired@example.com")
        click("账户")
        waitText("套餐已到期，请续费")
        click("返回")
        click("退出登录")
        type("邮箱", "usedup@example.com")
        type("密码", "demo12345")
        click("登录")
        waitText("退出登录")
        click("账户")
        waitText("流量已用完")
    }

    @Test
    fun noticesListWithDateAndDedupedText() {
        logIn()
        click("公告")
        waitText("春节线路维护\n${Format.dateTime(1770000000)}\n2月10日凌晨日本线路维护两小时。")
        assertTrue("新节点上线" in screenText())
    }

    @Test
    fun buyOpensThePayPageAndOrderingAgainOffersThePendingOrder() {
        logIn()
        click("购买套餐")
        waitText("基础月付（100 GB）")
        // A plan that is off sale must not be listed.
        assertFalse("停售套餐" in screenText())
        click("使用支付宝支付")
        // Paying before a period is chosen must only prompt.
        waitText("请先选择套餐周期")
        click("月付 ¥15")
        click("使用支付宝支付")
        waitText("请在打开的页面完成支付")
        val payPage = openedUrl()
        // Fetches the pay page over HTTP to confirm it reports the order as unpaid.
        assertTrue(URL(payPage).readText().contains("未支付"))

        // A new purchase while the monthly order is unpaid must offer that pending order instead.
        // The dialog names the monthly order even though yearly was picked.
        click("年付 ¥300")
        click("使用USDT支付")
        waitFor("pending order dialog") { dialog()?.isShowing == true }
        assertTrue(shadowOf(dialog()).message.contains("基础月付 月付 ¥15"))
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitText("请在打开的页面完成支付")
        // Accepting the pending order must reopen the same pay URL.
        assertEquals(payPage, openedUrl())

        click("使用USDT支付")
        waitFor("pending order dialog") { dialog()?.isShowing == true }
        // Declining the pending order cancels it.
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitText("订单已取消")
    }

    @Test
    fun myOrdersListsOrdersAndCancelsAPendingOne() {
        logIn()
        // Creates a quarterly order with the stored token directly through PanelApi, without the
        // UI, so the order list has something pending to show.
        PanelApi().apply { baseUrl = panel.baseUrl }.createOrder(prefs().getString(MainActivity.KEY_AUTH, null)!!, 1, "quarter_price")
        click("我的订单")
        waitText("基础月付 · 季付 · ¥40\n待支付")
        click("取消订单")
        waitText("订单已取消")
        waitText("基础月付 · 季付 · ¥40\n已取消")
    }

    /**
     * Each call takes the next started activity off Robolectric's queue, so a second call reads a
     * later intent.
     */
    private fun openedUrl(): String {
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        return opened.dataString!!
    }
}
