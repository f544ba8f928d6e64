/*
 * Turns raw account and notice values into display strings: byte counts, cent amounts, dates, plan
 * names and alerts for an expired plan or used-up traffic. Every function is stateless, and the
 * alert check takes the current time as an argument.
 */
package com.telsalor.proxy.lite

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 展示格式化：流量/金钱/日期。 */
object Format {
  fun traffic(bytes: Long): String {
    val b = bytes.coerceAtLeast(0)
    if (b < 1024) return "$b B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var v = b.toDouble()
    var i = -1
    // Divides by 1024 until the value is below 1024 or the unit reaches TB. For example, 1536
    // gives 1.5 KB and 2097152 gives 2 MB once the trailing .0 is dropped.
    while (v >= 1024 && i < units.lastIndex) {
      v /= 1024
      i++
    }
    return String.format(Locale.US, "%.1f", v).removeSuffix(".0") + " " + units[i]
  }

  fun money(cents: Long, symbol: String = "¥"): String {
    val neg = if (cents < 0) "-" else ""
    val c = kotlin.math.abs(cents)
    val yuan = c / 100
    val fen = c % 100
    // Whole amounts drop the fraction, so 200 gives ¥2. Otherwise -1505 gives -¥15.05, with the
    // sign ahead of the symbol.
    if (fen == 0L) return "$neg$symbol$yuan"
    return "$neg$symbol$yuan.${String.format(Locale.US, "%02d", fen)}"
  }

  /**
   * 账户页套餐显示名：优先用订阅返回的套餐名；
   * 拿不到才按 planId 查已知套餐名，仍没有则退到“已开通套餐”。
   */
  fun planDisplayName(
    planId: Int,
    subscribePlanName: String?,
    knownPlanNames: Map<Int, String>,
  ): String {
    val fromSubscribe = subscribePlanName?.trim().orEmpty()
    if (fromSubscribe.isNotEmpty()) return fromSubscribe
    // Reached only when the subscription name is null or blank after trimming; a non-positive id
    // means there is no plan.
    if (planId <= 0) return "暂无套餐"
    return knownPlanNames[planId]?.takeIf { it.isNotBlank() } ?: "已开通套餐"
  }

  enum class AccountAlert { EXPIRED, OUT_OF_TRAFFIC }

  /**
   * 套餐到期 / 流量耗尽的账户提示。
   *
   * - `EXPIRED`：套餐已设置，且 `expiredAt` 大于 0 且小于等于当前时刻
   * - `OUT_OF_TRAFFIC`：套餐已设置，且剩余流量（transferEnable - upload - download）≤ 0
   *
   * 同时满足时 `EXPIRED` 排在前面。
   */
  fun accountAlerts(
    planId: Int,
    expiredAt: Long,
    transferEnable: Long,
    upload: Long,
    download: Long,
    nowSeconds: Long,
  ): Set<AccountAlert> {
    if (planId <= 0) return emptySet()
    val out = linkedSetOf<AccountAlert>()
    if (expiredAt > 0 && expiredAt <= nowSeconds) out.add(AccountAlert.EXPIRED)
    val remaining = transferEnable - upload - download
    // Needs a positive transferEnable, so a quota of 0 or less never raises OUT_OF_TRAFFIC. For
    // example, 100 with 60 up and 40 down does raise it.
    if (transferEnable > 0 && remaining <= 0) out.add(AccountAlert.OUT_OF_TRAFFIC)
    return out
  }

  /** 剩余流量 = transferEnable - upload - download，最小为 0。 */
  fun remaining(transferEnable: Long, upload: Long, download: Long): Long =
    (transferEnable - upload - download).coerceAtLeast(0)

  fun date(epochSeconds: Long): String {
    if (epochSeconds <= 0) return "—"
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    // Converts seconds to milliseconds and formats in the default time zone. A new formatter is
    // built on each call, so no formatter state is shared.
    return fmt.format(Date(epochSeconds * 1000))
  }

  /** 公告列表时间展示（到分钟，yyyy-MM-dd HH:mm）；0/负数返回空串。 */
  fun dateTime(epochSeconds: Long): String {
    if (epochSeconds <= 0) return ""
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    return fmt.format(Date(epochSeconds * 1000))
  }

  /**
   * 公告正文去重：若正文以标题开头，剥掉标题与前缀分隔符（空格/换行/标点）。
   */
  fun dedupeNoticeContent(title: String, content: String): String {
    val t = title.trim()
    var c = content.trim()
    if (t.isEmpty() || c.isEmpty()) return c
    val sep = charArrayOf(' ', '\t', '\n', '\r', '\u3000', '\u3002', '\uFF0E', '.', '、', ':', '\uFF1A', ';', '\uFF1B')
    // Loops so that a repeated title is stripped each time. For example, title Notice with content
    // "Notice: Notice. Hello" leaves Hello.
    while (c.startsWith(t)) {
      c = c.substring(t.length).trimStart(*sep)
      if (c.isEmpty()) return ""
    }
    return c
  }
}
