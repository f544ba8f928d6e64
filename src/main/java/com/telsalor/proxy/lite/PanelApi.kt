/*
 * Talks to a panel's HTTP JSON API for the app: each public method builds a path under baseUrl,
 * sends it through the one private request helper and turns the JSON reply into the app's model
 * types. Signed-in calls pass the auth_data string that login or register returned. fetchNodes
 * takes two requests, one for the subscribe token and one for the base64 subscription body that
 * VlessLink.parseAll reads. Non-2xx replies throw PanelApiException; fetchGuestCaptchaConfig,
 * fetchPaymentMethods and fetchWithdrawMethods return null or empty lists on failure instead.
 */
package com.telsalor.proxy.lite

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * XBoard 面板的 HTTP API 客户端。
 *
 * 鉴权走请求头 `Authorization: <auth_data>`（直接是裸 token，不带 Bearer 前缀）；
 * 节点订阅每次都实时从 `/api/v1/user/getSubscribe` 拿 token 再拉，不缓存。
 */
class PanelApi {

    /** 面板地址：去掉首尾空白和末尾斜杠，为空时回退默认地址。 */
    @Volatile
    var baseUrl: String = "https://panel.example"
        set(value) {
            field = value.trim().trimEnd('/').ifBlank { "https://panel.example" }
        }

    /**
     * Plain concatenation with no separator; every path passed here starts with "/", which relies
     * on the setter having removed trailing slashes.
     */
    private fun url(path: String): String = baseUrl + path

    /** 游客接口：面板注册页的各开关。失败返回 null，由调用方决定是否进注册页。 */
    fun fetchGuestCaptchaConfig(): GuestCaptchaConfig? = runCatching {
        // Any exception from the request or from parseGuestCaptchaConfig ends up as null, so
        // callers cannot tell a network failure from a bad reply.
        parseGuestCaptchaConfig(request("GET", url("/api/v1/guest/comm/config"), null, null))
    }.getOrNull()

    /** 登录换取 `auth_data`。 */
    fun login(email: String, password: String): String {
        val body = JSONObject().put("email", email).put("password", password).toString()
        val resp = JSONObject(request("POST", url("/api/v1/passport/auth/login"), body, null))
        // getJSONObject and getString throw JSONException when data or auth_data is missing, so a
        // 2xx reply without a token fails instead of returning an empty string.
        return resp.getJSONObject("data").getString("auth_data")
    }

    /** 注册：面板返回 auth_data 就直接用，否则再走一次 login。 */
    fun register(
        email: String,
        password: String,
        inviteCode: String? = null,
        turnstileToken: String? = null,
    ): String {
        val body = JSONObject()
        // Each key/value pair from registerBodyFields is copied into the JSON body.
        registerBodyFields(email, password, inviteCode, turnstileToken).forEach { (key, value) ->
            body.put(key, value)
        }
        val resp = JSONObject(request("POST", url("/api/v1/passport/auth/register"), body.toString(), null))
        // optString gives "" for a missing key and ifBlank turns that into null, so a missing data
        // object or a blank auth_data makes a second request through login with the same
        // credentials.
        return resp.optJSONObject("data")?.optString("auth_data")?.ifBlank { null }
            ?: login(email, password)
    }

    /** 账户 + 套餐用量（不含节点）。 */
    fun fetchUserInfo(authData: String): UserInfo {
        val resp = JSONObject(request("GET", url("/api/v1/user/info"), null, authData))
        // A reply without a data object throws; missing fields inside it fall back to "" or 0
        // through the optional readers.
        val d = resp.getJSONObject("data")
        return UserInfo(
            email = d.optString("email"),
            transferEnable = optLong(d, "transfer_enable"),
            expiredAt = optLong(d, "expired_at"),
            balanceCents = optLong(d, "balance"),
            planId = optInt(d, "plan_id"),
        )
    }

    /** `getSubscribe` 的用量/到期/套餐名。 */
    fun fetchSubscribeInfo(authData: String): SubscribeInfo {
        // Makes a fresh getSubscribe request each time; nothing is cached between calls.
        val d = subscribeData(authData)
        return SubscribeInfo(
            upload = optLong(d, "u"),
            download = optLong(d, "d"),
            transferEnable = optLong(d, "transfer_enable"),
            expiredAt = optLong(d, "expired_at"),
            planName = d.optJSONObject("plan")?.optString("name")?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    /** 拉订阅节点列表。token 每次都重新取。 */
    fun fetchNodes(authData: String): List<Node> {
        // getString throws if the token is absent, so no node request is sent without one.
        val token = subscribeData(authData).getString("token")
        // Sent without an Authorization header: the token in the path is all this request carries.
        val raw = request("GET", url("/s/$token"), null, null)
        return VlessLink.parseAll(decodeBase64(raw))
    }

    private fun subscribeData(authData: String): JSONObject {
        val resp = JSONObject(request("GET", url("/api/v1/user/getSubscribe"), null, authData))
        return resp.getJSONObject("data")
    }

    /** 公告列表（`{data:[notice,...]}`）；没有数组时返回空列表。 */
    fun fetchNotices(authData: String): List<Notice> {
        val resp = JSONObject(request("GET", url("/api/v1/user/notice/fetch"), null, authData))
        // A missing or non-array data gives an empty list instead of an error.
        val arr = resp.optJSONArray("data") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val n = arr.getJSONObject(i)
            Notice(optInt(n, "id"), n.optString("title"), n.optString("content"), optLong(n, "created_at"))
        }
    }

    /** 套餐商店（`{data:[plan,...]}`）：每个套餐按可用计价档转成价格档列表。 */
    fun fetchPlans(authData: String): List<Plan> {
        val resp = JSONObject(request("GET", url("/api/v1/user/plan/fetch"), null, authData))
        val arr = resp.optJSONArray("data") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val p = arr.getJSONObject(i)
            // Walks PERIOD_DEFS in its fixed order and keeps only prices above 0; with month_price
            // 1000, quarter_price absent and year_price "0", only the month entry remains.
            val periods = PERIOD_DEFS.mapNotNull { (key, label) ->
                val price = optLong(p, key)
                if (price > 0) PlanPeriod(key, label, price) else null
            }
            // A plan with no positive price in any period is dropped from the list.
            if (periods.isEmpty()) null
            else Plan(optInt(p, "id"), p.optString("name"), optLong(p, "transfer_enable"), periods)
        }
    }

    /** 支付通道（`{data:[{id,name}]}`）；读不到时返回空列表。 */
    fun fetchPaymentMethods(authData: String): List<PaymentMethod> = runCatching {
        val resp = JSONObject(request("GET", url("/api/v1/user/order/getPaymentMethod"), null, authData))
        // runCatching is inline, so this return leaves fetchPaymentMethods directly with an empty
        // list.
        val arr = resp.optJSONArray("data") ?: return emptyList()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PaymentMethod(optInt(o, "id"), o.optString("name"))
        }
    }.getOrElse { emptyList() }

    /** 下单：`data` 是 trade_no（字符串，或带 trade_no 的对象）。 */
    fun createOrder(authData: String, planId: Int, period: String): String {
        val body = JSONObject().put("plan_id", planId).put("period", period).toString()
        val resp = JSONObject(request("POST", url("/api/v1/user/order/save"), body, authData))
        // Accepts data as a bare string or as an object with trade_no; {"data":{"trade_no":"T1"}}
        // yields "T1", while a number or null yields "".
        val tradeNo = when (val d = resp.opt("data")) {
            is String -> d
            is JSONObject -> d.optString("trade_no")
            else -> ""
        }
        // A blank trade number becomes an exception, so callers never get an empty order number to
        // pass to checkout.
        if (tradeNo.isBlank()) {
            throw PanelApiException("下单失败：面板没有返回订单号")
        }
        return tradeNo
    }

    /** 结算：data 可能是支付链接（字符串，或对象里的链接字段），其他形态视为没有支付链接。 */
    fun checkout(authData: String, tradeNo: String, methodId: Int): CheckoutResult {
        val body = JSONObject().put("trade_no", tradeNo).put("method", methodId).toString()
        val resp = JSONObject(request("POST", url("/api/v1/user/order/checkout"), body, authData))
        // A string data is the pay link itself; an object is searched below; any other shape gives
        // a result with both links null.
        return when (val d = resp.opt("data")) {
            is JSONObject -> {
                // 支付链接字段形态不一（url/pay_url/checkout_url/…），逐个试
                val payUrl = PAY_URL_KEYS
                    .firstNotNullOfOrNull { key -> (d.opt(key) as? String)?.takeIf { it.isNotBlank() } }
                    ?: (d.opt("data") as? String)?.takeIf { d.optString("type") == "url" && it.isNotBlank() }
                // The QR code link is read apart from the pay link, so a result can hold either,
                // both or neither.
                val qr = (d.opt("qrcode") as? String)?.takeIf { it.isNotBlank() }
                CheckoutResult(payUrl = payUrl, qrcodeUrl = qr)
            }
            is String -> if (d.isNotBlank()) CheckoutResult(payUrl = d, qrcodeUrl = null)
                else CheckoutResult(payUrl = null, qrcodeUrl = null)
            else -> CheckoutResult(payUrl = null, qrcodeUrl = null)
        }
    }

    /** 我的订单列表：保持面板原序。 */
    fun fetchOrders(authData: String): List<UserOrder> {
        val resp = JSONObject(request("GET", url("/api/v1/user/order/fetch"), null, authData))
        // `data` 可能直接是数组，也可能是分页形 {data:{data:[...]}}，两种都认。
        val rawData = resp.opt("data")
        // Takes data as a plain array or as a paginated object holding data inside; any other
        // shape ends in an empty list.
        val arr = when (rawData) {
            is JSONArray -> rawData
            is JSONObject -> rawData.optJSONArray("data")
            else -> resp.optJSONArray("data")
        } ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val tradeNo = o.optString("trade_no")
            if (tradeNo.isBlank()) return@mapNotNull null
            UserOrder(
                tradeNo = tradeNo,
                planId = optInt(o, "plan_id"),
                planName = o.optJSONObject("plan")?.optString("name") ?: "",
                period = o.optString("period"),
                totalCents = optLong(o, "total_amount"),
                status = optInt(o, "status"),
                createdAt = optLong(o, "created_at"),
            )
        }
    }

    /** 取消待支付订单；返回面板给的提示文案。 */
    fun cancelOrder(authData: String, tradeNo: String): String {
        val body = JSONObject().put("trade_no", tradeNo).toString()
        val resp = JSONObject(request("POST", url("/api/v1/user/order/cancel"), body, authData))
        // Returns "" when the reply has no message.
        return resp.optString("message")
    }

    /**
     * `/api/v1/user/invite/fetch`：邀请码 + `stat` 数组里的统计项。
     * 码优先取 `codes[0].code`，没有时回退到 `code` / `invite_code` 字段。
     */
    fun fetchInvite(authData: String): InviteStats {
        // Without a data object the stats come back as an empty code and all zeros.
        val d = JSONObject(request("GET", url("/api/v1/user/invite/fetch"), null, authData))
            .optJSONObject("data") ?: return InviteStats("", 0, 0, 0, 0, 0)
        // The first entry of codes wins; only when it is blank or absent are code and then
        // invite_code tried.
        val fromList = d.optJSONArray("codes")?.optJSONObject(0)?.optString("code")?.trim().orEmpty()
        val code = fromList.ifBlank {
            d.optString("code").ifBlank { d.optString("invite_code") }.trim()
        }
        val stat = d.optJSONArray("stat")
        // A missing stat array or an index past its end reads as 0; present entries go through
        // lenientLong.
        fun statAt(i: Int): Long =
            if (stat != null && i < stat.length()) lenientLong(stat.opt(i)) else 0L
        // Positions 0 and 3 are narrowed to Int and the rest kept as Long, in the order
        // InviteStats takes them.
        return InviteStats(
            code,
            statAt(0).toInt(),
            statAt(1),
            statAt(2),
            statAt(3).toInt(),
            statAt(4),
        )
    }

    /** 生成邀请码（`/api/v1/user/invite/save`），返回体不使用。 */
    fun generateInviteCode(authData: String) {
        // Sent as GET with no body; the reply is ignored, but a non-2xx status still throws from
        // request.
        request("GET", url("/api/v1/user/invite/save"), null, authData)
    }

    /** 提现方式列表：面板 `data.withdraw_methods`；缺失或出错时返回空列表。 */
    fun fetchWithdrawMethods(authData: String): List<String> = runCatching {
        val resp = JSONObject(request("GET", url("/api/v1/user/comm/config"), null, authData))
        // Entries that are blank after trimming are removed.
        val arr = resp.optJSONObject("data")?.optJSONArray("withdraw_methods")
            ?: return@runCatching emptyList()
        (0 until arr.length()).mapNotNull { arr.optString(it).trim().ifEmpty { null } }
    }.getOrElse { emptyList() }

    /** 佣金划转余额（`/api/v1/user/transfer`，单位分）。返回面板 message。 */
    fun transferToBalance(authData: String, amountCents: Long): String {
        // The amount is sent as given, in cents, without checks here.
        val body = JSONObject().put("transfer_amount", amountCents).toString()
        return postForMessage(url("/api/v1/user/transfer"), body, authData)
    }

    /** 提交提现工单（`/api/v1/user/ticket/withdraw`）：method 是提现方式，account 是收款账号。 */
    fun submitWithdraw(authData: String, method: String, account: String): String {
        val body = JSONObject()
            .put("withdraw_method", method.trim())
            .put("withdraw_account", account.trim())
            .toString()
        return postForMessage(url("/api/v1/user/ticket/withdraw"), body, authData)
    }

    private fun postForMessage(url: String, body: String, auth: String): String {
        val resp = request("POST", url, body, auth)
        // Only the JSON parsing is wrapped: a non-2xx status still throws from request, while a
        // non-JSON or blank message falls back to the fixed success text.
        return runCatching { JSONObject(resp).optString("message") }.getOrNull()
            ?.ifBlank { null } ?: "操作成功"
    }

    private fun decodeBase64(raw: String): String {
        val s = raw.trim()
        val bytes = try {
            // A decode error from the standard alphabet retries with the URL-safe alphabet; if
            // that also fails, the IllegalArgumentException reaches the caller of fetchNodes.
            Base64.decode(s, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Base64.decode(s, Base64.URL_SAFE)   // 兼容 base64url 变体
        }
        // The decoded bytes are read as UTF-8 text for the link parser.
        return String(bytes, Charsets.UTF_8)
    }

    private fun request(method: String, url: String, body: String?, auth: String?): String {
        // Opens a new connection per call, and the finally block always disconnects it, even when
        // writing or reading throws.
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                // Connect and read each time out after 15 seconds.
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Infinity-Android/1.0")
                // The token is sent bare as the header value, with no scheme prefix.
                if (auth != null) setRequestProperty("Authorization", auth)
                if (body != null) {
                    doOutput = true
                    // Setting doOutput before writing lets the connection send a body; the stream
                    // is closed right after the write.
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            // Reading responseCode is what sends the request and waits for the status.
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null for an error with no body, so text falls back to "".
            val text = stream?.let { s -> s.bufferedReader(Charsets.UTF_8).use { it.readText() } } ?: ""
            if (code !in 200..299) {
                // A JSON message from the panel is preferred; otherwise the error text carries the
                // HTTP code, and the code is also passed to the exception.
                throw PanelApiException(panelMessage(text) ?: "请求失败（HTTP $code）", code)
            }
            return text
        } finally {
            conn.disconnect()
        }
    }

    /** 面板错误体 `{"message":"..."}`，取可读部分给用户。 */
    private fun panelMessage(body: String): String? =
        runCatching { JSONObject(body).optString("message").takeIf { it.isNotBlank() } }.getOrNull()

    /**
     * Helpers here are internal so other code in the module can share the same lenient number
     * parsing.
     */
    companion object {
        /** 套餐周期字段 → 中文档位名。顺序即价格档展示顺序。 */
        internal val PERIOD_DEFS = listOf(
            "month_price" to "月付",
            "quarter_price" to "季付",
            "half_year_price" to "半年付",
            "year_price" to "年付",
            "onetime_price" to "一次性",
            "reset_price" to "流量重置",
        )

        /** 面板支付链接返回里可能出现的字段名。 */
        private val PAY_URL_KEYS = listOf("url", "pay_url", "checkout_url", "link", "redirect_url", "payment_url")

        /**
         * 宽松解析为 Long：数字直接取值，字符串按 Long 或 Double 解析，true 记 1，
         * 其他形态记 0。
         */
        internal fun lenientLong(value: Any?): Long = when (value) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull() ?: value.trim().toDoubleOrNull()?.toLong() ?: 0L
            is Boolean -> if (value) 1L else 0L
            else -> 0L
        }

        // A missing key, and a JSON null (opt returns a non-number marker), both read as 0; "12.9"
        // reads as 12 and "abc" as 0.
        internal fun optLong(obj: JSONObject, key: String): Long =
            if (obj.has(key)) lenientLong(obj.opt(key)) else 0L

        // Narrows the lenient Long with toInt, so missing or unreadable values also become 0.
        internal fun optInt(obj: JSONObject, key: String): Int = optLong(obj, key).toInt()
    }
}
