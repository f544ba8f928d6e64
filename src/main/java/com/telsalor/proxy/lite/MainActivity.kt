/*
 * Runs the whole client UI from one Activity. onCreate fetches remote config on a worker, then
 * opens login or home. Each screen is rebuilt by page, which stops chat polling and resets
 * onChange so only the visible screen refreshes. io runs work on executor and delivers results on
 * the main thread, where nodes, probes, health and current are changed. Connecting picks a node
 * with SmartRanker, asks for VPN consent and starts LiteVpnService. A tunnelCheck loop on handler
 * then probes liveness, records health and lets FailoverDecider switch nodes.
 */
package com.telsalor.proxy.lite

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * 唯一的 Activity：远程配置、登录注册、节点与连接、路由模式、故障切换、账户、公告、
 * 套餐商店、订单、邀请和客服，界面全部用代码搭建。
 */
class MainActivity : Activity() {

    data class AppEntry(val label: String, val packageName: String)

    private val api = PanelApi()
    private val chat = SupportChatClient()
    private val failover = FailoverDecider()
    /**
     * A cached pool lets several io calls run at once; it is shut down in onDestroy.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Main-looper handler that schedules both tunnelCheck and the chat poller; onDestroy removes
     * every callback on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var prefs: SharedPreferences
    /**
     * launch reads routing.mode each time it builds the tunnel config, so a new selection applies
     * only to the next launch.
     */
    private lateinit var routing: RoutingModeSession

    /**
     * loadNodes replaces this list as a whole; it is never changed in place.
     */
    private var nodes: List<Node> = emptyList()
    /** 每个节点（按 nodeKey）的探测历史，null 为失败。 */
    private val probes = mutableMapOf<String, MutableList<Long?>>()
    /**
     * Rebuilt from probes by NodeHealth.of on each recordProbe. Both maps use nodeKey and are
     * cleared on logout.
     */
    private val health = mutableMapOf<String, NodeHealth>()
    /** 用户要连的节点（含故障切换后的），断开时为 null。 */
    private var current: Node? = null
    /**
     * The visible chat screen's poller. page sets it to null, and the poller reschedules itself
     * only while it is still this exact object.
     */
    private var chatPoll: Runnable? = null
    /**
     * A single instance, so removeCallbacks(tunnelCheck) can cancel whichever check is pending.
     */
    private val tunnelCheck = Runnable { checkTunnel() }

    /**
     * Both are recreated by each page call, and the UI helpers add to content by default.
     */
    private lateinit var content: LinearLayout
    private lateinit var status: TextView
    /** 当前页面在节点、健康或连接状态变化时的刷新。 */
    private var onChange: () -> Unit = {}

    /**
     * The raw auth string saved by signedIn. It is empty when logged out, and onCreate uses that
     * to choose login or home.
     */
    private val token: String get() = prefs.getString(KEY_AUTH, null).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // The kind is read under LEGACY_PREF_KEY, the same key routingScreen writes when a mode is
        // picked.
        routing = RoutingModeSession(RoutingMode.kindFromName(prefs.getString(RoutingMode.LEGACY_PREF_KEY, null)))
        // No remote config exists yet, so the saved panel URL or the default is used until
        // applyRemoteConfig runs.
        api.baseUrl = resolvePanelUrl(null, prefs.getString(KEY_PANEL_URL, null), RemoteConfig.DEFAULT_PANEL_URL)
        LiteVpnService.statusListener = { onVpnStatus() }
        page("无限代理 Lite", back = null) { text("正在获取配置…") }
        val stored = storedConfigUrls()
        // A null result still continues; login or home opens only after this fetch returns.
        io({ RemoteConfig.fetchFirst(stored) }) { remote ->
            applyRemoteConfig(remote)
            if (token.isEmpty()) login() else home()
        }
    }

    override fun onDestroy() {
        // Drops pending tunnel checks and chat polls; shutdown lets tasks that are already running
        // finish.
        handler.removeCallbacksAndMessages(null)
        executor.shutdown()
        super.onDestroy()
    }

    /** 健康表 key：同一地址端口的节点共用一份健康记录。 */
    fun nodeKey(node: Node): String = "${node.address}:${node.port}"

    // ─── 远程配置 ──────────────────────────────────────────────

    private fun storedConfigUrls(): List<String> =
        prefs.getString(KEY_CONFIG_URLS, null).orEmpty().lines().filter { it.isNotBlank() }

    private fun applyRemoteConfig(remote: RemoteConfigData?) {
        // The remote panel URL is offered first, then the saved one, then the default.
        api.baseUrl = resolvePanelUrl(remote?.panelUrl, prefs.getString(KEY_PANEL_URL, null), RemoteConfig.DEFAULT_PANEL_URL)
        // New config URLs are merged into the stored list, so known sources are kept even when the
        // remote config lists none.
        val edit = prefs.edit()
            .putString(KEY_CONFIG_URLS, mergeConfigUrls(storedConfigUrls(), remote?.configUrls.orEmpty()).joinToString("\n"))
        // Panel and relay URLs are overwritten only when the remote config supplies them.
        remote?.panelUrl?.let { edit.putString(KEY_PANEL_URL, it) }
        remote?.relayUrl?.let { edit.putString(KEY_RELAY_URL, it) }
        edit.apply()
        // popupToShow gets the id of the last popup shown. The chosen popup's id is saved before
        // the dialog opens.
        val popup = popupToShow(remote?.popup, prefs.getString(KEY_POPUP_ID, null)) ?: return
        prefs.edit().putString(KEY_POPUP_ID, popup.id).apply()
        // A blank button text falls back to a default label; tapping opens buttonUrl only when it
        // is present.
        AlertDialog.Builder(this)
            .setTitle(popup.title)
            .setMessage(popup.content)
            .setPositiveButton(popup.buttonText.ifBlank { "知道了" }) { _, _ -> popup.buttonUrl?.let { open(it) } }
            .show()
    }

    // ─── 登录 / 注册 ──────────────────────────────────────────

    private fun login() = page("登录", back = null) {
        val email = field("邮箱")
        val password = field("密码", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        button("登录") {
            val e = email.text.toString().trim()
            val p = password.text.toString()
            // return@button say(...) shows the message and leaves the click handler early; later
            // screens use the same pattern.
            if (e.isEmpty() || p.isEmpty()) return@button say("请输入邮箱和密码")
            say("正在登录…")
            // Failures reach io's default handler and appear on this page's status line.
            io({ api.login(e, p) }) { signedIn(e, it) }
        }
        button("注册新账号") { register() }
    }

    private fun register() = page("注册", back = ::login) {
        val email = field("邮箱")
        val password = field("密码（至少 8 位）", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // Pre-filled with the built-in invite code, which the user can edit or clear.
        val invite = field("邀请码（选填）").apply { setText(BuildConfig.BUILT_IN_INVITE_CODE) }
        // Created empty now so the Turnstile widget, added later, sits above the register button.
        val captchaBox = column()
        // These locals are shared by the click handler and the captcha callbacks. captchaRequired
        // stays false until the config arrives, so registering before then sends a null token.
        var captchaRequired = false
        var captchaToken: String? = null
        button("注册") {
            val e = email.text.toString().trim()
            val p = password.text.toString()
            if (e.isEmpty() || p.isEmpty()) return@button say("请输入邮箱和密码")
            if (captchaRequired && captchaToken == null) return@button say("请先完成人机验证")
            say("正在注册…")
            io({ api.register(e, p, invite.text.toString(), captchaToken) }) { signedIn(e, it) }
        }
        // A null config and turnstileRequired == false both skip the captcha. A failed fetch shows
        // an error and also leaves it not required.
        io({ api.fetchGuestCaptchaConfig() }) { config ->
            if (config?.turnstileRequired != true) return@io
            captchaRequired = true
            // Each callback updates captchaToken: it is cleared on expiry or error, so the
            // register guard blocks again until a new token arrives.
            val widget = createTurnstileWebView(
                this, config.turnstileSiteKey!!, api.baseUrl,
                onToken = { captchaToken = it; say("人机验证已通过") },
                onExpired = { captchaToken = null; say("人机验证已过期，请重新验证") },
                onError = { captchaToken = null; say("人机验证失败，请重试") },
            )
            // The widget is 200 pixels tall and as wide as its parent.
            captchaBox.addView(widget, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200))
        }
    }

    private fun signedIn(email: String, authData: String) {
        // The email is saved as well because chatScreen uses it as the relay user id.
        prefs.edit().putString(KEY_AUTH, authData).putString(KEY_EMAIL, email).apply()
        home()
    }

    private fun logout() {
        // Disconnects only when a connection is wanted, so logging out also stops the VPN.
        if (current != null) disconnect()
        prefs.edit().remove(KEY_AUTH).remove(KEY_EMAIL).apply()
        // Clears the node list and probe data so the next account starts with no cached health.
        nodes = emptyList()
        probes.clear()
        health.clear()
        login()
    }

    // ─── 首页：连接 ──────────────────────────────────────────

    private fun home() = page("无限代理 Lite", back = null) {
        val connection = text("")
        // The same button both connects and disconnects; its label is set in onChange.
        val connect = button("") { if (current != null) disconnect() else smartConnect() }
        val detail = text("")
        val screens = listOf(
            "节点" to ::nodesScreen, "路由模式" to ::routingScreen, "账户" to ::accountScreen,
            "公告" to ::noticesScreen, "购买套餐" to ::storeScreen, "我的订单" to ::ordersScreen,
            "邀请" to ::inviteScreen, "客服" to ::chatScreen,
        )
        for ((label, open) in screens) button(label) { open() }
        button("退出登录") { logout() }
        // The smart pick is worked out again on each refresh, so the detail line follows the
        // latest health.
        onChange = {
            connection.text = connectionLine()
            connect.text = if (current != null) "断开" else "智能连接"
            val pick = SmartRanker.pickBest(nodes, health, ConnectDetailPick(this))
            detail.text = if (pick == null) "暂无可用节点" else "智能选择：${pick.name}"
        }
        onChange()
        // Nodes are fetched only on the first visit; later visits reuse the cached list.
        if (nodes.isEmpty()) loadNodes()
    }

    /**
     * Priority order is running service, then the node the user asked for, then the last service
     * error. During a failover the old running name still shows until the service reports the new
     * one.
     */
    private fun connectionLine(): String {
        val running = LiteVpnService.runningNodeName
        return when {
            running != null -> "已连接：$running"
            current != null -> "正在连接：${current!!.name}"
            LiteVpnService.lastError != null -> "连接失败：${LiteVpnService.lastError}"
            else -> "未连接"
        }
    }

    private fun onVpnStatus() {
        // Reacts only when the service stopped with an error while a connection was still wanted:
        // dropping current and the pending check ends the failover loop.
        if (!LiteVpnService.isRunning && LiteVpnService.lastError != null && current != null) {
            current = null
            handler.removeCallbacks(tunnelCheck)
        }
        onChange()
    }

    private fun smartConnect() {
        val node = SmartRanker.pickBest(nodes, health, ConnectButtonPick(this))
            ?: return say("暂无可用节点")
        connectTo(node)
    }

    /** 用户发起的连接：开启新一轮故障切换。 */
    private fun connectTo(node: Node) {
        // Starts a fresh failover session. Failover switches call start directly so that their
        // session continues.
        failover.beginSession(node.name)
        start(node)
    }

    private fun start(node: Node) {
        // current is set before the consent prompt so that onActivityResult knows which node to
        // launch.
        current = node
        val consent = VpnService.prepare(this)
        // prepare returns null when consent was already given, so the service launches at once.
        if (consent != null) startActivityForResult(consent, REQUEST_VPN) else launch(node)
        onChange()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_VPN) return
        // If current was cleared while the prompt was open, nothing is launched.
        val node = current ?: return
        if (resultCode == RESULT_OK) {
            launch(node)
        } else {
            current = null
            say("未获得 VPN 授权，无法连接")
            onChange()
        }
    }

    private fun launch(node: Node) {
        // The custom direction and package are read from prefs at each launch, so edits apply on
        // the next connect.
        val custom = CustomRouting(
            RoutingMode.directionFromName(prefs.getString(RoutingMode.PREF_CUSTOM_DIRECTION, null)),
            prefs.getString(RoutingMode.PREF_CUSTOM_PACKAGE, null),
        )
        startService(
            Intent(this, LiteVpnService::class.java)
                .setAction(LiteVpnService.ACTION_START)
                .putExtra(LiteVpnService.EXTRA_CONFIG, XrayConfig.build(node, routing.mode))
                .putExtra(LiteVpnService.EXTRA_NAME, node.name)
                .putExtra(LiteVpnService.EXTRA_APP_MODE, routing.mode.name)
                .putExtra(LiteVpnService.EXTRA_CUSTOM_DIRECTION, custom.direction.name)
                .putExtra(LiteVpnService.EXTRA_CUSTOM_PACKAGE, custom.packageName),
        )
        // Removing before posting stops repeated launches from stacking checks; the first probe
        // runs after CHECK_INTERVAL_MS.
        handler.removeCallbacks(tunnelCheck)
        handler.postDelayed(tunnelCheck, FailoverDecider.CHECK_INTERVAL_MS)
    }

    private fun disconnect() {
        // Cleared first so that in-flight probe results no longer match current and are dropped.
        current = null
        handler.removeCallbacks(tunnelCheck)
        startService(Intent(this, LiteVpnService::class.java).setAction(LiteVpnService.ACTION_STOP))
        onChange()
    }

    /** 连接期探活：失败够数就按排序切到下一个节点，并上报离开的节点。 */
    private fun checkTunnel() {
        // Does nothing when disconnected, which also ends the loop.
        val node = current ?: return
        io({
            val started = System.nanoTime()
            // Elapsed nanoseconds are turned into whole milliseconds, for example 85_400_000 ns
            // gives 85. A failed probe gives null.
            if (TunnelCheck.probeOnce()) (System.nanoTime() - started) / 1_000_000L else null
        }) { ms ->
            if (current != node) return@io
            // The outcome feeds the failover state and this node's health history before ranking,
            // so the ranking already reflects this probe.
            failover.onLivenessResult(ms != null)
            recordProbe(node, ms)
            val ranked = SmartRanker.rank(nodes, health, TunnelCheckRankPick(this))
            when (val decision = failover.decide(SystemClock.elapsedRealtime(), ranked, node.name)) {
                is FailoverDecider.Decision.SwitchTo -> {
                    failover.recordSwitch(SystemClock.elapsedRealtime(), node.name)
                    // The relay and token are read on the main thread, then the report runs on a
                    // worker; its result is not used.
                    val relay = prefs.getString(KEY_RELAY_URL, null)
                    val panelToken = token
                    executor.execute { NodeReporter.report(relay, node.name, "failover", panelToken) }
                    say("${node.name} 无法连通，已切换到 ${decision.node.name}")
                    // Uses start, not connectTo, so the failover session continues; launch
                    // schedules the next check.
                    start(decision.node)
                }
                else -> {
                    // GiveUp only shows a message. Probing carries on at the same interval for
                    // every decision except a switch.
                    if (decision == FailoverDecider.Decision.GiveUp) say("所有节点都无法连通，请稍后再试或联系客服")
                    handler.postDelayed(tunnelCheck, FailoverDecider.CHECK_INTERVAL_MS)
                }
            }
        }
    }

    // ─── 节点 ──────────────────────────────────────────────

    private fun loadNodes() {
        // On failure the old list stays and io shows the error.
        io({ api.fetchNodes(token) }) { list ->
            nodes = list
            if (list.isEmpty()) say("订阅里没有节点")
            onChange()
            // Latency is measured again after every load.
            measureLatency()
        }
    }

    private fun measureLatency() {
        // A snapshot is taken so that zip pairs each result with the node it measured, even if
        // loadNodes replaces nodes meanwhile.
        val list = nodes
        // All nodes are measured one after another inside a single worker task.
        io({ list.map { Latency.measureTcpMs(it.address, it.port) } }) { results ->
            list.zip(results).forEach { (node, ms) -> recordProbe(node, ms) }
            onChange()
        }
    }

    private fun recordProbe(node: Node, ms: Long?) {
        // Nodes with the same address and port share one history, and health is rebuilt from the
        // whole history on each probe.
        val history = probes.getOrPut(nodeKey(node)) { mutableListOf() }
        history.add(ms)
        health[nodeKey(node)] = NodeHealth.of(history)
    }

    private fun nodesScreen() = page("节点") {
        button("测速") { measureLatency() }
        button("刷新节点") { loadNodes() }
        val connection = text("")
        val list = column()
        onChange = {
            connection.text = connectionLine()
            list.removeAllViews()
            for (node in nodes) {
                // Shows only the newest probe; a node never probed shows "未测速".
                val latency = probes[nodeKey(node)]?.let { Latency.format(it.last()) } ?: "未测速"
                // A node without health data shows as UNKNOWN.
                val state = HEALTH_LABELS.getValue(health[nodeKey(node)]?.state ?: NodeHealthState.UNKNOWN)
                // The "connected" mark matches by name against the running service.
                val mark = if (LiteVpnService.runningNodeName == node.name) " · 已连接" else ""
                // Tapping a node starts a new failover session with that node.
                button("${node.name}  $latency  $state$mark", list) { connectTo(node) }
            }
        }
        onChange()
        if (nodes.isEmpty()) loadNodes()
    }

    // ─── 路由模式 ──────────────────────────────────────────

    private fun routingScreen() = page("路由模式") {
        val info = text("")
        val buttons = column()
        val custom = column()
        // render rebuilds the info text and custom controls from prefs each time a choice changes.
        fun render() {
            val direction = RoutingMode.directionFromName(prefs.getString(RoutingMode.PREF_CUSTOM_DIRECTION, null))
            val pkg = prefs.getString(RoutingMode.PREF_CUSTOM_PACKAGE, null)
            info.text = "当前：${MODE_LABELS.getValue(routing.mode)}" +
                if (routing.mode == RoutingModeKind.CUSTOM) "\n应用：${pkg ?: "未选择"}\n方向：${DIRECTION_LABELS.getValue(direction)}" else ""
            custom.removeAllViews()
            // Direction and app pickers appear only in CUSTOM mode.
            if (routing.mode != RoutingModeKind.CUSTOM) return
            for (d in CustomDirection.entries) {
                button(DIRECTION_LABELS.getValue(d), custom) {
                    prefs.edit().putString(RoutingMode.PREF_CUSTOM_DIRECTION, d.name).apply()
                    render()
                }
            }
            // Lists installed applications with flag 0, labelled and sorted again on every render.
            val apps = packageManager.getInstalledApplications(0)
                .map { AppEntry(packageManager.getApplicationLabel(it).toString(), it.packageName) }
                .sortedWith(AppLabelComparator())
            for (app in apps) {
                button("${app.label}（${app.packageName}）", custom) {
                    prefs.edit().putString(RoutingMode.PREF_CUSTOM_PACKAGE, app.packageName).apply()
                    render()
                }
            }
        }
        for (kind in RoutingModeKind.entries) {
            button(MODE_LABELS.getValue(kind), buttons) {
                // The session is updated and the kind saved under the key onCreate restores from.
                routing.select(kind)
                prefs.edit().putString(RoutingMode.LEGACY_PREF_KEY, kind.name).apply()
                // A running tunnel keeps its old mode until the next launch.
                if (current != null) say("下次连接时生效")
                render()
            }
        }
        render()
    }

    // ─── 账户 / 公告 ──────────────────────────────────────────

    private fun accountScreen() = page("账户") {
        val info = text("加载中…")
        // The token is captured on the main thread before the worker starts.
        val auth = token
        // A failed plans fetch falls back to an empty list, but a failed user or subscription
        // fetch fails the whole screen.
        io({ Triple(api.fetchUserInfo(auth), api.fetchSubscribeInfo(auth), runCatching { api.fetchPlans(auth) }.getOrDefault(emptyList())) }) { (user, sub, plans) ->
            val used = sub.upload + sub.download
            info.text = listOf(
                "邮箱：${user.email}",
                "套餐：${Format.planDisplayName(user.planId, sub.planName, plans.associate { it.id to it.name })}",
                "已用流量：${Format.traffic(used)}",
                "剩余流量：${Format.traffic(Format.remaining(sub.transferEnable, sub.upload, sub.download))}",
                "总流量：${Format.traffic(sub.transferEnable)}",
                "到期时间：${Format.date(sub.expiredAt)}",
                "余额：${Format.money(user.balanceCents)}",
            ).joinToString("\n")
            // The current time is passed in seconds, for example 1_700_000_000_123 ms gives
            // 1_700_000_000.
            val alerts = Format.accountAlerts(user.planId, sub.expiredAt, sub.transferEnable, sub.upload, sub.download, System.currentTimeMillis() / 1000)
            // With no alerts this writes an empty string and clears the status line. Any alert
            // other than EXPIRED shows the traffic message.
            say(alerts.joinToString("\n") { if (it == Format.AccountAlert.EXPIRED) "套餐已到期，请续费" else "流量已用完，请购买流量重置或升级套餐" })
        }
    }

    private fun noticesScreen() = page("公告") {
        // Notices are fetched once when the screen opens; an empty result shows a message instead.
        io({ api.fetchNotices(token) }) { notices ->
            if (notices.isEmpty()) say("暂无公告")
            for (n in notices) text("${n.title}\n${Format.dateTime(n.createdAt)}\n${Format.dedupeNoticeContent(n.title, n.content)}")
        }
    }

    // ─── 套餐商店 / 订单 ──────────────────────────────────────

    private fun storeScreen() = page("购买套餐") {
        val choice = text("请选择套餐周期，再选择支付方式")
        val plansBox = column()
        val methodsBox = column()
        // Holds the plan and period picked last; the payment buttons read it when tapped.
        var chosen: Pair<Plan, PlanPeriod>? = null
        val auth = token
        // Plans and payment methods are fetched one after the other in one task; if either fails,
        // only the error shows.
        io({ api.fetchPlans(auth) to api.fetchPaymentMethods(auth) }) { (plans, methods) ->
            if (plans.isEmpty()) say("暂无可购买的套餐")
            for (plan in plans) {
                // Each plan gets a heading line followed by one button per period.
                text("${plan.name}（${plan.transferEnableGb} GB）", plansBox)
                for (period in plan.periods) {
                    button("${period.label} ${Format.money(period.priceCents)}", plansBox) {
                        chosen = plan to period
                        choice.text = "已选：${plan.name} ${period.label} ${Format.money(period.priceCents)}"
                    }
                }
            }
            if (methods.isEmpty()) text("暂无支付方式", methodsBox)
            for (method in methods) {
                button("使用${method.name}支付", methodsBox) {
                    val (plan, period) = chosen ?: return@button say("请先选择套餐周期")
                    order(plan, period, method)
                }
            }
        }
    }

    private fun order(plan: Plan, period: PlanPeriod, method: PaymentMethod) {
        say("正在下单…")
        // An unpaid-order error offers the pending order instead of failing; any other error shows
        // errorText.
        io({ api.createOrder(token, plan.id, period.key) }, failed = { e ->
            if (Orders.isUnpaidOrderError(e.message)) offerPending(e.message!!, method) else say(errorText(e))
        }) { tradeNo -> pay(tradeNo, method) }
    }

    /** 已有未付款订单时：让用户支付或取消最新的那一笔。 */
    private fun offerPending(message: String, method: PaymentMethod) {
        // newestPending picks the latest pending order from the full list; if none is found, only
        // the panel's message shows.
        io({ Orders.newestPending(api.fetchOrders(token)) }) { found ->
            say(message)
            val pending = found ?: return@io
            // Cancelling from this dialog needs no follow-up, so an empty callback is passed.
            AlertDialog.Builder(this)
                .setTitle("有未支付的订单")
                .setMessage("${pending.planName} ${periodLabel(pending.period)} ${Format.money(pending.totalCents)}\n订单号：${pending.tradeNo}")
                .setPositiveButton("去支付") { _, _ -> pay(pending.tradeNo, method) }
                .setNegativeButton("取消订单") { _, _ -> cancelOrder(pending.tradeNo) {} }
                .setNeutralButton("稍后", null)
                .show()
        }
    }

    private fun pay(tradeNo: String, method: PaymentMethod) {
        // payUrl is used first, with qrcodeUrl as the fallback.
        io({ api.checkout(token, tradeNo, method.id) }) { result ->
            val url = result.payUrl ?: result.qrcodeUrl
                ?: return@io say("订单 $tradeNo 已创建，但面板没有返回支付链接")
            say("订单 $tradeNo 已创建，请在打开的页面完成支付")
            open(url)
        }
    }

    /**
     * A blank server message becomes a default text; then runs only after a successful cancel.
     */
    private fun cancelOrder(tradeNo: String, then: () -> Unit) {
        io({ api.cancelOrder(token, tradeNo) }) { message ->
            say(message.ifBlank { "订单已取消" })
            then()
        }
    }

    private fun ordersScreen() = page("我的订单") {
        val list = column()
        fun load() {
            io({ api.fetchOrders(token) }) { orders ->
                list.removeAllViews()
                if (orders.isEmpty()) text("暂无订单", list)
                for (o in orders) {
                    // The status is an index into ORDER_STATUS; a value outside it shows raw, for
                    // example 7 gives "状态 7".
                    val state = ORDER_STATUS.getOrElse(o.status) { "状态 ${o.status}" }
                    text("${o.planName} · ${periodLabel(o.period)} · ${Format.money(o.totalCents)}\n$state · ${Format.dateTime(o.createdAt)}\n订单号：${o.tradeNo}", list)
                    // After a cancel the list reloads so the status and button update.
                    if (o.status == Orders.STATUS_PENDING) button("取消订单", list) { cancelOrder(o.tradeNo, ::load) }
                }
            }
        }
        load()
    }

    /**
     * PERIOD_DEFS is used as key-to-label pairs; an unknown key is shown as it is.
     */
    private fun periodLabel(period: String): String = PanelApi.PERIOD_DEFS.toMap()[period] ?: period

    // ─── 邀请 ──────────────────────────────────────────────

    private fun inviteScreen() = page("邀请") {
        val info = text("加载中…")
        fun load() {
            val auth = token
            io({
                val stats = api.fetchInvite(auth)
                // With no code yet, one is generated and the stats are fetched again; the generate
                // result itself is not used.
                if (stats.code.isNotBlank()) stats else api.generateInviteCode(auth).let { api.fetchInvite(auth) }
            }) { s ->
                info.text = "邀请码：${s.code.ifBlank { "—" }}\n已邀请：${s.inviteCount} 人\n" +
                    "已确认佣金：${Format.money(s.confirmedCents)}\n待确认佣金：${Format.money(s.pendingCents)}\n" +
                    "可用佣金：${Format.money(s.availableCents)}\n佣金比例：${s.ratePercent}%"
            }
        }
        val amount = field("划转金额（元）", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        button("划转到余额") {
            // Yuan become cents through BigDecimal, and toLong drops any fraction: "12.5" gives
            // 1250 and "12.345" gives 1234.
            val cents = amount.text.toString().trim().toBigDecimalOrNull()?.movePointRight(2)?.toLong()
            if (cents == null || cents <= 0) return@button say("请输入正确的金额")
            // Shows the server's reply, then reloads the stats.
            io({ api.transferToBalance(token, cents) }) { say(it); load() }
        }
        val methods = column()
        // Stays null until one of the method buttons, loaded below, is tapped.
        var method: String? = null
        val account = field("收款账号")
        button("申请提现") {
            val m = method ?: return@button say("请选择提现方式")
            val acc = account.text.toString().trim()
            if (acc.isEmpty()) return@button say("请填写收款账号")
            io({ api.submitWithdraw(token, m, acc) }) { say(it); load() }
        }
        load()
        // Withdraw methods load separately, so a failure here does not block the stats.
        io({ api.fetchWithdrawMethods(token) }) { list ->
            if (list.isEmpty()) text("暂无提现方式", methods)
            for (m in list) button("提现到$m", methods) { method = m; say("提现方式：$m") }
        }
    }

    // ─── 客服 ──────────────────────────────────────────────

    private fun chatScreen() = page("客服") {
        // Without a relay URL the page shows only the message; return@page ends the build early.
        val relay = prefs.getString(KEY_RELAY_URL, null) ?: return@page say("客服暂不可用")
        // The saved email is the user id, empty if none was stored.
        val userId = prefs.getString(KEY_EMAIL, null).orEmpty()
        val list = column()
        // Message-id cursor: only newer ids are added, so overlapping fetches do not repeat
        // messages.
        var lastId = 0L
        val poll = object : Runnable {
            override fun run() {
                // A manual run, such as after sending, cancels the queued poll so polls do not
                // double up.
                handler.removeCallbacks(this)
                // On failure the error shows and polling carries on.
                io({ chat.fetch(relay, userId, lastId, token) }, failed = { say(errorText(it)); next() }) { messages ->
                    for (m in messages.filter { it.id > lastId }) {
                        text((if (m.fromSupport) "客服：" else "我：") + m.text, list)
                        // Moving the cursor per message lets the next fetch ask only for newer
                        // ones.
                        lastId = m.id
                    }
                    next()
                }
            }

            fun next() {
                // The identity check stops rescheduling once page has replaced or cleared
                // chatPoll, even for a fetch already in flight.
                if (chatPoll === this) handler.postDelayed(this, CHAT_POLL_MS)
            }
        }
        // Must be set before the first run, or next would never reschedule.
        chatPoll = poll
        val input = field("输入消息")
        button("发送") {
            val text = input.text.toString().trim()
            if (text.isEmpty()) return@button say("请输入消息内容")
            // After sending, the input is cleared and an immediate poll shows the new message.
            io({ chat.send(relay, userId, text, token) }) {
                input.setText("")
                poll.run()
            }
        }
        poll.run()
    }

    // ─── 界面与线程工具 ──────────────────────────────────────

    /** 换页：标题、返回、消息行，再由 [build] 填内容。 */
    private fun page(title: String, back: (() -> Unit)? = ::home, build: () -> Unit) {
        // Stops the previous chat poller and detaches the previous screen's refresh from views
        // that are about to be dropped.
        chatPoll?.let { handler.removeCallbacks(it) }
        chatPoll = null
        onChange = {}
        // A new content layout each time; the helpers add to it, so build must run after this.
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        text(title, size = 22f)
        // back defaults to home, and a null back hides the button.
        if (back != null) button("返回") { back() }
        status = text("")
        build()
        // The page becomes visible only after build has filled it.
        setContentView(ScrollView(this).apply { addView(content) })
    }

    private fun say(message: String) {
        // Writes to the status line of the page currently shown.
        status.text = message
    }

    /**
     * Adds to content unless another parent, such as a column, is given.
     */
    private fun text(value: String, parent: LinearLayout = content, size: Float = 16f): TextView =
        TextView(this).apply {
            text = value
            textSize = size
            parent.addView(this)
        }

    private fun button(label: String, parent: LinearLayout = content, onClick: () -> Unit): Button =
        Button(this).apply {
            text = label
            // Keeps labels as written instead of upper-casing them.
            isAllCaps = false
            setOnClickListener { onClick() }
            parent.addView(this)
        }

    private fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT): EditText =
        EditText(this).apply {
            this.hint = hint
            inputType = type
            // Fields always go straight into content, in the order they are created.
            content.addView(this)
        }

    private fun column(): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            content.addView(this)
        }

    /**
     * Any failure to start a viewer, such as no app for the URL, shows a message instead of
     * crashing.
     */
    private fun open(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            say("无法打开链接：$url")
        }
    }

    /**
     * Messages from panel and relay exceptions are shown as they are; anything else gets a prefix
     * and, without a message, the class name.
     */
    private fun errorText(e: Throwable): String =
        if (e is PanelApiException || e is ChatRelayException) e.message.orEmpty()
        else "网络请求失败：${e.message ?: e.javaClass.simpleName}"

    /** 在后台线程做 [work]，结果回到主线程交给 [done]；出错时交给 [failed]（默认在发起请求的页面显示错误）。 */
    private fun <T> io(work: () -> T, failed: ((Throwable) -> Unit)? = null, done: (T) -> Unit) {
        // The status view is captured now, so a late error lands on the page that asked even after
        // a page change.
        val askedOn = status
        executor.execute {
            // runCatching catches any Throwable from work, so one failing request cannot break the
            // executor task.
            val result = runCatching(work)
            runOnUiThread {
                // done or failed always runs on the main thread.
                result.fold(done) { e -> if (failed != null) failed(e) else askedOn.text = errorText(e) }
            }
        }
    }

    companion object {
        const val PREFS = "settings"
        const val KEY_AUTH = "auth_data"
        const val KEY_EMAIL = "email"
        const val KEY_PANEL_URL = "panel_url"
        const val KEY_RELAY_URL = "relay_url"
        /** 已采用的远程配置地址（换行分隔），交给 RemoteConfig.fetchFirst。 */
        const val KEY_CONFIG_URLS = "config_urls"
        const val KEY_POPUP_ID = "popup_shown_id"
        /**
         * Request code that links the consent activity result to onActivityResult.
         */
        private const val REQUEST_VPN = 1
        /**
         * The chat screen polls every three seconds while it is the visible page.
         */
        private const val CHAT_POLL_MS = 3_000L

        private val MODE_LABELS = mapOf(
            RoutingModeKind.RULE to "规则模式（国内直连）",
            RoutingModeKind.GLOBAL to "全局模式",
            RoutingModeKind.CUSTOM to "自定义（按应用）",
        )
        private val DIRECTION_LABELS = mapOf(
            CustomDirection.ONLY_PICKED to "仅所选应用走代理",
            CustomDirection.EXCLUDE_PICKED to "所选应用不走代理",
        )
        private val HEALTH_LABELS = mapOf(
            NodeHealthState.HEALTHY to "正常",
            NodeHealthState.CONGESTED to "拥堵",
            NodeHealthState.UNKNOWN to "未知",
            NodeHealthState.UNREACHABLE to "不可达",
            NodeHealthState.DOWN to "故障",
        )
        /**
         * Indexed by order status code, 0 through 4.
         */
        private val ORDER_STATUS = listOf("待支付", "开通中", "已取消", "已完成", "已折抵")
    }
}
