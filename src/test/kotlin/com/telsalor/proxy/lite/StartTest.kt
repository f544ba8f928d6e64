/*
 * Drives MainActivity through start-up and sign-in against the `panel` server. The first test
 * checks that the remote config's URLs are stored in preferences, and that the popup's positive
 * button opens `/notice`. It then checks that the popup does not appear again after a relaunch.
 * The other tests cover sign-up without and with a Turnstile captcha, log-out, and a failed then
 * successful log-in. Relaunching means destroying `controller` and calling `launch` again.
 */
package com.telsalor.proxy.lite

import android.content.DialogInterface
import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Remote config at start, sign-up, log-in and log-out, through MainActivity. */
class StartTest : AppRun() {
    @Test
    fun remoteConfigIsKeptAndItsPopupShowsOncePerId() {
        launch()
        assertEquals(panel.baseUrl, prefs().getString(MainActivity.KEY_PANEL_URL, null))
        assertEquals(panel.baseUrl, prefs().getString(MainActivity.KEY_RELAY_URL, null))
        assertEquals(panel.configUrl, prefs().getString(MainActivity.KEY_CONFIG_URLS, null))
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("${panel.baseUrl}/notice", opened.dataString)

        // Clears Robolectric's record of shown dialogs, so the popup from the first launch cannot
        // be what `dialog()` finds after the relaunch.
        ShadowAlertDialog.reset()
        controller.pause().stop().destroy()
        launch()
        assertNull(dialog())
    }

    @Test
    fun registerWithoutCaptchaThenLogOutAndLogInAgain() {
        launch()
        click("注册新账号")
        // Submitting with empty fields must give the prompt for email and password.
        click("注册")
        waitText("请输入邮箱和密码")
        type("邮箱", "new@example.com")
        type("密码", "secret123")
        type("邀请码", "EXP123")
        click("注册")
        waitText("退出登录")
        assertNotNull(panel.user("new@example.com"))

        // After the relaunch the log-out button is clicked straight away, so the session must have
        // been restored from what the first launch stored.
        controller.pause().stop().destroy()
        launch()
        click("退出登录")
        // Logging out must clear the stored auth token.
        assertNull(prefs().getString(MainActivity.KEY_AUTH, null))
        type("邮箱", "new@example.com")
        type("密码", "wrong-password")
        click("登录")
        waitText("邮箱或密码错误")
        type("密码", "secret123")
        click("登录")
        waitText("退出登录")
    }

    @Test
    fun registerWithCaptchaSendsTheTurnstileToken() {
        panel.captchaOn = true
        launch()
        click("注册新账号")
        type("邮箱", "human@example.com")
        type("密码", "secret123")
        waitFor("captcha widget") { webView() != null }
        // Registering before any token arrives must ask for the human check first.
        click("注册")
        waitText("请先完成人机验证")
        (shadowOf(webView()).getJavascriptInterface("Android") as TurnstileBridge).onTurnstileToken("solved")
        waitText("人机验证已通过")
        click("注册")
        waitText("退出登录")
        assertNotNull(panel.user("human@example.com"))
    }

    /**
     * Null until the captcha widget's WebView is in the view tree.
     */
    private fun webView(): WebView? = views().filterIsInstance<WebView>().firstOrNull()
}
