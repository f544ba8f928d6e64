package com.telsalor.proxy.lite

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService
import stubs.StubPanel

/** Runs MainActivity against the stub panel, as the launcher does, and reads and taps its screen. */
@RunWith(RobolectricTestRunner::class)
abstract class AppRun {
    lateinit var panel: StubPanel
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun startPanel() {
        panel = StubPanel()
        LiteVpnService.statusListener = null
    }

    /** Stops a tunnel the test left up, since the service's state outlives the test. */
    @After
    fun stopPanel() {
        service?.onStartCommand(Intent(LiteVpnService.ACTION_STOP), 0, 2)
        waitFor("service stop") { !LiteVpnService.isRunning }
        panel.stop()
    }

    /** Starts the app with its stored config-URL setting pointing at the stub, until its first screen shows. */
    fun launch(): MainActivity {
        prefs().edit().putString(MainActivity.KEY_CONFIG_URLS, panel.configUrl).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("first screen") { "正在获取配置" !in screenText() }
        return activity
    }

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what; screen:\n${screenText()}")
    }

    fun waitText(text: String) = waitFor("'$text'") { text in screenText() }

    fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The visible texts (an empty field by its hint), one a line. */
    fun screenText(root: View = activity.window.decorView): String =
        views(root).filterIsInstance<TextView>().filter { it.isShown }
            .map { it.text.ifEmpty { it.hint ?: "" }.toString() }.filter { it.isNotBlank() }.joinToString("\n")

    /** Taps the button with this label, or else the first whose label starts with it. */
    fun click(label: String) {
        val buttons = views().filterIsInstance<Button>()
        (buttons.firstOrNull { it.text.toString() == label } ?: buttons.firstOrNull { it.text.startsWith(label) }
            ?: fail("no button '$label' in\n${screenText()}") as Nothing).performClick()
        idle()
    }

    /** Answers the VPN consent screen with OK; the host then remembers the consent. */
    fun grantVpn() {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        ShadowVpnService.setPrepareResult(null)
    }

    /** Hands the next intent the app started for LiteVpnService to the service, as the host does. */
    fun deliverToService(): Intent {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val running = service ?: Robolectric.buildService(LiteVpnService::class.java, intent).create().get().also { service = it }
        running.onStartCommand(intent, 0, 1)
        return intent
    }

    var service: LiteVpnService? = null

    fun type(hint: String, value: String) =
        views().filterIsInstance<EditText>().first { it.hint.toString().startsWith(hint) }.setText(value)

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun logIn(email: String = "demo@example.com", password: String = "demo12345") {
        launch()
        dialog()?.dismiss()
        type("邮箱", email)
        type("密码", password)
        click("登录")
        waitText("退出登录")
    }
}
