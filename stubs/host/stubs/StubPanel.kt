// Stand-in for the XBoard panel and the support relay: one HTTP server on a free loopback port with
// in-memory state seeded from stubs/host/panel-data.json. It answers the endpoints that PanelApi,
// SupportChatClient and NodeReporter call and serves the remote config JSON pointing at itself.
// Billing is a stand-in: orders always stay unpaid. Turnstile is a sign-in service: any non-blank
// token passes while captcha is on.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the panel, relay and config endpoints over loopback HTTP. The constructor reads the seed
 * file and opens one loopback socket per seeded node: a node marked listening keeps its socket
 * accepting, and any other closes it so its port refuses connections. It then builds the VLESS
 * links from those ports and starts the server, whose single context sends every request through
 * route; any exception thrown there becomes a 500 reply carrying the exception text. route, reply,
 * chat and user are synchronized on the instance, so test threads and request threads see the same
 * users, tokens, orders and chats. Tokens come only from login and register. Each token maps
 * straight to its user object, so later changes to that user show up in the replies.
 */
class StubPanel(dataFile: File = File("stubs/host/panel-data.json")) {
    private class Reply(val code: Int, val body: String, val type: String = "application/json")

    private val data = JSONObject(dataFile.readText())
    private val loopback = InetAddress.getLoopbackAddress()
    private val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val users = objects("users").toMutableList()
    private val tokens = mutableMapOf<String, JSONObject>()
    private val orders = mutableListOf<JSONObject>()
    private val chats = mutableMapOf<String, MutableList<JSONObject>>()
    private var nextId = 1L
    private val nodeSockets = mutableListOf<ServerSocket>()
    private val nodeLinks: List<String>

    /** Whether sign-up asks for a Turnstile token. */
    @Volatile
    var captchaOn: Boolean = data.getJSONObject("captcha").optInt("is_captcha") != 0

    /** Node reports received (node name and kind), oldest first. */
    val reports = mutableListOf<Pair<String, String>>()

    /** Withdraw tickets filed (user email, method, account, amount in cents). */
    val withdrawTickets = mutableListOf<List<Any>>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val configUrl: String get() = "$baseUrl/app-config.json"

    init {
        nodeLinks = objects("nodes").map { n ->
            val socket = ServerSocket(0, 50, loopback)
            val port = socket.localPort
            if (n.getBoolean("listening")) {
                nodeSockets.add(socket)
                // Each accepted connection is closed at once. A listening node therefore passes a
                // plain connect check but carries no VLESS traffic, unlike a real node.
                thread(isDaemon = true) { runCatching { while (true) socket.accept().close() } }
            } else {
                socket.close()
            }
            "vless://${UUID.nameUUIDFromBytes(n.getString("name").toByteArray())}@127.0.0.1:$port?" +
                n.getString("query") + "#" + URLEncoder.encode(n.getString("name"), "UTF-8").replace("+", "%20")
        }
        server.createContext("/") { ex -> respond(ex, runCatching { route(ex) }.getOrElse { fail(500, it.toString()) }) }
        server.start()
    }

    fun stop() {
        server.stop(0)
        nodeSockets.forEach { it.close() }
    }

    /** Support answers a user in the chat. */
    @Synchronized
    fun reply(userId: String, text: String) {
        chats.getOrPut(userId) { mutableListOf() }.add(message(text, "support"))
    }

    @Synchronized
    fun chat(userId: String): List<String> = chats[userId].orEmpty().map { it.getString("text") }

    fun nodePort(name: String): Int = nodeLinks.first { it.endsWith("#" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")) }
        .substringAfter("@127.0.0.1:").substringBefore("?").toInt()

    @Synchronized
    fun user(email: String): JSONObject? = users.firstOrNull { it.getString("email") == email }

    private fun respond(ex: HttpExchange, reply: Reply) {
        val bytes = reply.body.toByteArray()
        ex.responseHeaders.add("Content-Type", reply.type + "; charset=utf-8")
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok(data: Any?, message: String? = null) =
        Reply(200, JSONObject().put("data", data ?: JSONObject.NULL).apply { if (message != null) put("message", message) }.toString())

    private fun fail(code: Int, message: String) = Reply(code, JSONObject().put("message", message).toString())

    private fun message(text: String, from: String) =
        JSONObject().put("id", nextId++).put("text", text).put("from", from).put("created_at", System.currentTimeMillis() / 1000)

    @Synchronized
    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
        val user = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty()]
        when {
            path == "/app-config.json" -> return Reply(200, JSONObject()
                .put("panel_url", baseUrl).put("relay_url", baseUrl).put("version", 1)
                .put("config_urls", JSONArray().put(configUrl))
                .put("popup", JSONObject(data.getJSONObject("popup").toString().replace("{base}", baseUrl))).toString())
            path == "/notice" -> return Reply(200, "<html><body>公告</body></html>", "text/html")
            path.startsWith("/pay/") -> return Reply(200, "<html><body>订单 ${path.removePrefix("/pay/")} 未支付（演示支付页，不会扣款）</body></html>", "text/html")
            path == "/api/v1/guest/comm/config" -> return ok(JSONObject(data.getJSONObject("captcha").toString()).put("is_captcha", if (captchaOn) 1 else 0))
            path == "/api/v1/passport/auth/register" -> return register(body)
            path == "/api/v1/passport/auth/login" -> {
                val found = users.firstOrNull { it.getString("email") == body.optString("email") && it.getString("password") == body.optString("password") }
                    ?: return fail(400, "邮箱或密码错误")
                return ok(JSONObject().put("auth_data", issueToken(found)))
            }
            path.startsWith("/s/") -> {
                val owner = users.firstOrNull { it.optString("subscribe_token") == path.removePrefix("/s/") } ?: return fail(404, "订阅不存在")
                if (!planActive(owner)) return fail(403, "套餐不可用：未购买、已到期或流量已用完")
                return Reply(200, Base64.getEncoder().encodeToString(nodeLinks.joinToString("\n").toByteArray()), "text/plain")
            }
            path == "/chat/send" || path == "/chat/messages" || path == "/report" -> if (user == null) return fail(401, "未授权")
            path.startsWith("/api/v1/user/") -> if (user == null) return fail(403, "未登录或登陆已过期")
            else -> return fail(404, "Not Found")
        }
        user!!
        return when (path) {
            "/chat/send" -> {
                val text = body.optString("text").trim()
                if (text.isEmpty()) return fail(422, "消息不能为空")
                val m = message(text, "user")
                chats.getOrPut(body.getString("user_id")) { mutableListOf() }.add(m)
                Reply(200, JSONObject().put("id", m.getLong("id")).toString())
            }
            "/chat/messages" -> {
                val after = query["after_id"]?.toLongOrNull() ?: 0
                val list = chats[query["user_id"].orEmpty()].orEmpty().filter { it.getLong("id") > after }
                Reply(200, JSONObject().put("messages", JSONArray(list)).toString())
            }
            "/report" -> {
                reports.add(body.getString("node") to body.getString("kind"))
                Reply(200, JSONObject().put("ok", true).toString())
            }
            "/api/v1/user/info" -> ok(JSONObject().put("email", user.getString("email"))
                .put("transfer_enable", user.getLong("transfer_enable")).put("expired_at", user.getLong("expired_at"))
                .put("balance", user.getLong("balance")).put("plan_id", user.getInt("plan_id"))
                .put("commission_balance", user.getLong("commission_balance")))
            "/api/v1/user/getSubscribe" -> {
                val token = user.optString("subscribe_token").ifEmpty { UUID.randomUUID().toString().replace("-", "") }
                user.put("subscribe_token", token)
                val plan = plan(user.getInt("plan_id"))
                ok(JSONObject().put("plan_id", user.getInt("plan_id")).put("token", token)
                    .put("expired_at", user.getLong("expired_at")).put("u", user.getLong("u")).put("d", user.getLong("d"))
                    .put("transfer_enable", user.getLong("transfer_enable")).put("subscribe_url", "$baseUrl/s/$token")
                    .put("plan", plan?.let { JSONObject().put("id", it.getInt("id")).put("name", it.getString("name")) } ?: JSONObject.NULL))
            }
            "/api/v1/user/notice/fetch" -> ok(data.getJSONArray("notices"))
            "/api/v1/user/plan/fetch" -> ok(data.getJSONArray("plans"))
            "/api/v1/user/order/getPaymentMethod" -> ok(data.getJSONArray("payment_methods"))
            "/api/v1/user/order/save" -> {
                if (orders.any { it.getString("email") == user.getString("email") && it.getInt("status") == 0 })
                    return fail(400, "您有未付款或开通中的订单，请稍后再试或将其取消")
                val plan = plan(body.optInt("plan_id")) ?: return fail(400, "该订阅不存在")
                val price = plan.optLong(body.optString("period"))
                if (price <= 0) return fail(400, "该订阅周期无法进行购买，请选择其他周期")
                val tradeNo = "T" + System.nanoTime()
                orders.add(0, JSONObject().put("email", user.getString("email")).put("trade_no", tradeNo)
                    .put("plan_id", plan.getInt("id")).put("plan", JSONObject().put("name", plan.getString("name")))
                    .put("period", body.getString("period")).put("total_amount", price).put("status", 0)
                    .put("created_at", System.currentTimeMillis() / 1000))
                ok(tradeNo)
            }
            "/api/v1/user/order/checkout" -> {
                val order = userOrder(user, body.optString("trade_no")) ?: return fail(400, "订单不存在")
                if (order.getInt("status") != 0) return fail(400, "订单已支付或已取消")
                Reply(200, JSONObject().put("type", 1).put("data", "$baseUrl/pay/${order.getString("trade_no")}").toString())
            }
            "/api/v1/user/order/fetch" -> ok(JSONArray(orders.filter { it.getString("email") == user.getString("email") }))
            "/api/v1/user/order/cancel" -> {
                val order = userOrder(user, body.optString("trade_no")) ?: return fail(400, "订单不存在")
                if (order.getInt("status") != 0) return fail(400, "只有待支付的订单可以取消")
                order.put("status", 2)
                ok(true, "订单已取消")
            }
            "/api/v1/user/invite/fetch" -> {
                val code = user.getString("invite_code")
                ok(JSONObject().put("codes", JSONArray().apply { if (code.isNotEmpty()) put(JSONObject().put("code", code)) })
                    .put("stat", JSONArray(listOf("invite_count", "commission_confirmed", "commission_pending", "commission_rate", "commission_balance").map { user.getLong(it) })))
            }
            "/api/v1/user/invite/save" -> {
                user.put("invite_code", UUID.randomUUID().toString().take(8).uppercase())
                ok(true)
            }
            "/api/v1/user/comm/config" -> ok(JSONObject().put("withdraw_methods", data.getJSONArray("withdraw_methods")).put("withdraw_close", 0))
            "/api/v1/user/transfer" -> {
                val amount = body.optLong("transfer_amount")
                if (amount <= 0) return fail(400, "划转金额无效")
                if (amount > user.getLong("commission_balance")) return fail(400, "推广佣金余额不足")
                user.put("commission_balance", user.getLong("commission_balance") - amount).put("balance", user.getLong("balance") + amount)
                ok(true, "已划转至余额")
            }
            "/api/v1/user/ticket/withdraw" -> {
                val method = body.optString("withdraw_method")
                val available = user.getLong("commission_balance")
                if (!data.getJSONArray("withdraw_methods").toString().contains("\"$method\"")) return fail(400, "不支持的提现方式")
                if (body.optString("withdraw_account").isBlank()) return fail(400, "请填写提现账号")
                if (available <= 0) return fail(400, "可提现佣金不足")
                withdrawTickets.add(listOf(user.getString("email"), method, body.getString("withdraw_account"), available))
                ok(true, "提现申请已提交，请等待客服处理")
            }
            else -> fail(404, "Not Found")
        }
    }

    private fun register(body: JSONObject): Reply {
        val email = body.optString("email").trim()
        val password = body.optString("password")
        if (!email.contains('@')) return fail(400, "邮箱格式不正确")
        if (password.length < 8) return fail(400, "密码至少 8 位")
        if (captchaOn && body.optString("turnstile_token").isBlank()) return fail(400, "请完成人机验证")
        if (users.any { it.getString("email") == email }) return fail(400, "邮箱已在系统中存在")
        val invite = body.optString("invite_code")
        if (invite.isNotEmpty() && users.none { it.getString("invite_code") == invite }) return fail(400, "邀请码无效")
        val user = JSONObject().put("email", email).put("password", password).put("plan_id", 0).put("expired_at", 0)
            .put("transfer_enable", 0).put("u", 0).put("d", 0).put("balance", 0).put("invite_code", "")
        listOf("invite_count", "commission_confirmed", "commission_pending", "commission_balance").forEach { user.put(it, 0) }
        user.put("commission_rate", 10)
        users.add(user)
        return ok(JSONObject().put("auth_data", issueToken(user)))
    }

    private fun issueToken(user: JSONObject) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = user }

    private fun objects(key: String): List<JSONObject> = data.getJSONArray(key).let { a -> (0 until a.length()).map(a::getJSONObject) }

    private fun plan(id: Int): JSONObject? = objects("plans").firstOrNull { it.getInt("id") == id }

    private fun userOrder(user: JSONObject, tradeNo: String) = orders.firstOrNull { it.getString("email") == user.getString("email") && it.getString("trade_no") == tradeNo }

    private fun planActive(user: JSONObject): Boolean =
        user.getInt("plan_id") > 0 && user.getLong("expired_at") > System.currentTimeMillis() / 1000 &&
            user.getLong("u") + user.getLong("d") < user.getLong("transfer_enable")
}
