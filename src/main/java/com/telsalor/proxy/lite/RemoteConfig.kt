package com.telsalor.proxy.lite

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object RemoteConfig {
  const val CONFIG_REPO = "example-org/app-config"
  const val CONFIG_DOMAIN_URL = "https://panel.example/app-config.json"
  const val TELEGRAM_CHANNEL_NAME = "examplechannel"
  const val DEFAULT_PANEL_URL = "https://panel.example"

  val CONFIG_JSDELIVR_URL: String get() =
    "https://cdn.jsdelivr.net/gh/$CONFIG_REPO@main/config.json"

  val CONFIG_GITHUB_URL: String get() =
    "https://raw.githubusercontent.com/$CONFIG_REPO/main/config.json"

  fun orderSources(adoptedUrls: List<String>, telegramChannelName: String): List<ConfigSource> {
    val baseUrls =
      mergeConfigUrls(
        listOf(CONFIG_DOMAIN_URL, CONFIG_JSDELIVR_URL, CONFIG_GITHUB_URL),
        adoptedUrls,
        max = 8,
      )
    val normalizedTelegramChannel =
      telegramChannelName
        .trim()
        .takeIf { it.isNotEmpty() }
        ?.let { ConfigSource.TelegramChannel(it) }
    val ordered = mutableListOf<ConfigSource>()
    // True from the start when no channel is configured, so neither insertion branch runs and the
    // `!!` below cannot meet null.
    var telegramPlaced = normalizedTelegramChannel == null
    for (url in baseUrls) {
      ordered.add(ConfigSource.JsonUrl(url))
      // The Telegram source goes right after the jsDelivr mirror when that mirror is listed.
      if (!telegramPlaced && url == CONFIG_JSDELIVR_URL) {
        ordered.add(normalizedTelegramChannel!!)
        telegramPlaced = true
      }
    }
    // Reached when the jsDelivr URL is absent from baseUrls; the channel then follows the domain
    // URL, or goes last if that is absent too.
    if (!telegramPlaced && normalizedTelegramChannel != null) {
      val insertIndex =
        ordered.indexOfFirst { it is ConfigSource.JsonUrl && it.url == CONFIG_DOMAIN_URL }
      if (insertIndex >= 0) {
        ordered.add(insertIndex + 1, normalizedTelegramChannel)
      } else {
        ordered.add(normalizedTelegramChannel)
      }
    }
    return ordered
  }

  fun fetchFirst(adoptedUrls: List<String>): RemoteConfigData? {
    for (source in orderSources(adoptedUrls, TELEGRAM_CHANNEL_NAME)) {
      val result =
        when (source) {
          is ConfigSource.JsonUrl -> fetchJsonConfig(source.url)
          is ConfigSource.TelegramChannel -> fetchTelegramConfig(source.channel)
        }
      // Exceptions and non-2xx replies both become null, so the loop moves on; the first non-null
      // result wins.
      if (result != null) return result
    }
    return null
  }

  private fun fetchJsonConfig(url: String): RemoteConfigData? {
    return runCatching {
        val (code, body) = httpGet(url, followRedirects = true)
        // A non-local return, since runCatching is inline: it leaves fetchJsonConfig itself with
        // null.
        if (code !in 200..299) return null
        parseRemoteConfig(body)
      }
      .getOrNull()
  }

  private fun fetchTelegramConfig(channel: String): RemoteConfigData? {
    return runCatching {
        // Redirects are not followed, so parseTelegramChannelResponse sees the raw status code.
        val (code, body) = httpGet(telegramChannelUrl(channel), followRedirects = false)
        parseTelegramChannelResponse(code, body)
      }
      .getOrNull()
  }

  private fun httpGet(url: String, followRedirects: Boolean): Pair<Int, String> {
    val conn = (URL(url).openConnection() as HttpURLConnection)
    try {
      conn.requestMethod = "GET"
      conn.connectTimeout = 5_000
      conn.readTimeout = 8_000
      conn.instanceFollowRedirects = followRedirects
      conn.setRequestProperty("User-Agent", "Infinity-Android/1.0")
      val code = conn.responseCode
      // errorStream can be null, which yields an empty body rather than an exception.
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      val body =
        if (stream == null) "" else BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
      return Pair(code, body)
    } finally {
      conn.disconnect()
    }
  }
}

/**
 * Попап для показа или null:
 * 1. null → null
 * 2. blank id → null
 * 3. id == lastShownId (уже показан) → null
 */
fun popupToShow(popup: PopupData?, lastShownId: String?): PopupData? {
    if (popup == null || popup.id.isBlank()) return null
    if (popup.id == lastShownId) return null
    return popup
}

/**
 * Распарсить ответ config-сервера.
 * Возвращает null, если JSON не удалось разобрать.
 * @param json — JSON-ответ config-сервера
 */
fun parseRemoteConfig(json: String): RemoteConfigData? {
    // Parse errors and a non-object root, such as an array, both give null.
    val root = runCatching { MiniJson.parseObject(json) }.getOrNull()
        ?: return null

    // Non-string entries and invalid URLs are dropped, and an empty result becomes null, so "no
    // URLs" has one form.
    val configUrls = (root["config_urls"] as? List<*>)
        ?.filterIsInstance<String>()
        ?.filter(::isValidHttpUrl)
        ?.takeIf { it.isNotEmpty() }

    val panelUrl = (root["panel_url"] as? String)?.takeIf(::isValidHttpUrl)
    val relayUrl = (root["relay_url"] as? String)?.takeIf(::isValidHttpUrl)
    val captchaRequired = root["captcha_required"] as? Boolean ?: false
    // Fractions are truncated, so 2.9 gives 2. A missing or non-numeric value gives 1.
    val version = (root["version"] as? Number)?.toInt() ?: 1
    val popup = parsePopup(root["popup"])

    return RemoteConfigData(
        panelUrl = panelUrl,
        relayUrl = relayUrl,
        configUrls = configUrls,
        captchaRequired = captchaRequired,
        version = version,
        popup = popup,
    )
}

private fun parsePopup(raw: Any?): PopupData? {
    val obj = raw as? Map<*, *> ?: return null
    // The id is trimmed, so a whitespace-only id means no popup, and popupToShow compares against
    // this trimmed id.
    val id = (obj["id"] as? String)?.trim().orEmpty()
    if (id.isEmpty()) return null
    return PopupData(
        id = id,
        title = (obj["title"] as? String)?.trim().orEmpty(),
        content = (obj["content"] as? String)?.trim().orEmpty(),
        buttonText = (obj["button_text"] as? String)?.trim().orEmpty(),
        buttonUrl = (obj["button_url"] as? String)?.takeIf(::isValidHttpUrl),
    )
}

// Только http/https (+ непустой host); mailto:/javascript: и мусор отсеиваются.
fun isValidHttpUrl(value: String?): Boolean {
    if (value.isNullOrBlank()) return false
    return runCatching {
        // Exceptions from URL, such as an unknown protocol, count as invalid.
        val url = URL(value.trim())
        (url.protocol == "http" || url.protocol == "https") && url.host.isNotBlank()
    }.getOrDefault(false)
}

/**
 * URL preview-страницы Telegram-канала (суффикс "/s/"): из её HTML
 * парсится конфиг.
 */
fun telegramChannelUrl(channel: String): String = "https://t.me/s/$channel"

// Группа 1 — содержимое <div class="...tgme_widget_message_text..."> (не-жадно,
// до первого </div>).
private val MESSAGE_TEXT_REGEX = Regex(
    """<div class="tgme_widget_message_text[^"]*"[^>]*>(.*?)</div>""",
    RegexOption.DOT_MATCHES_ALL,
)

// Все регекс-константы — на уровне файла.
private val BR_REGEX = Regex("""(?i)<br\s*/?>""")
private val TAG_REGEX = Regex("<[^>]+>")
private val NUMERIC_ENTITY_REGEX = Regex("&#(\\d+);")
private val HEX_ENTITY_REGEX = Regex("&#x([0-9a-fA-F]+);")

/** Тексты сообщений канала из HTML (в порядке встречания, сверху — старые). */
fun extractChannelMessageTexts(html: String): List<String> =
    runCatching {
        MESSAGE_TEXT_REGEX.findAll(html).map { it.groupValues[1] }.toList()
    }.getOrDefault(emptyList())

/** Убирает HTML-теги и декодирует базовые сущности (<br> → \n). */
fun stripTagsAndUnescape(html: String): String =
    TAG_REGEX.replace(BR_REGEX.replace(html, "\n"), "")
        .replace("&nbsp;", " ")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&#x27;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&amp;", "&") // последним: иначе "&amp;lt;" двойной раскрутки
        .replace(NUMERIC_ENTITY_REGEX) { m -> m.groupValues[1].toIntOrNull()?.toChar()?.toString() ?: m.value }
        .replace(HEX_ENTITY_REGEX) { m -> m.groupValues[1].toIntOrNull(16)?.toChar()?.toString() ?: m.value }

/**
 * Первый сбалансированный JSON-объект в тексте: сообщение может содержать
 * текст вокруг объекта (`JSON: {...}`).
 */
fun extractJsonObject(text: String): String? {
    // Only the first '{' is tried. If that object is unbalanced, later objects in the text are not
    // searched.
    val start = text.indexOf('{')
    if (start < 0) return null
    var depth = 0
    var inString = false
    var escaped = false
    for (i in start until text.length) {
        val c = text[i]
        when {
            inString -> when {
                // Inside a string, a backslash consumes the next character, so \" does not end the
                // string and braces inside strings never change depth.
                escaped -> escaped = false
                c == '\\' -> escaped = true
                c == '"' -> inString = false
            }
            c == '"' -> inString = true
            c == '{' -> depth++
            c == '}' -> if (--depth == 0) return text.substring(start, i + 1)
        }
    }
    // Text ended before the braces balanced.
    return null
}

/**
 * Удалённый конфиг из HTML-страницы t.me/s/<канал>: берём сообщения с конца
 * и возвращаем первое, где есть полезные данные.
 */
fun parseTelegramChannelPage(html: String): RemoteConfigData? {
    // Свежие внизу → идём с конца. Сообщения парсит тот же parseRemoteConfig.
    for (text in extractChannelMessageTexts(html).asReversed()) {
        // Tags and entities are removed first so that &quot; turns into a real quote before the
        // JSON is cut out and parsed.
        val json = extractJsonObject(stripTagsAndUnescape(text)) ?: continue
        val data = parseRemoteConfig(json) ?: continue
        // A message with only captcha_required or version is skipped, and the search goes on to
        // older messages.
        if (data.panelUrl != null || data.relayUrl != null || data.configUrls != null || data.popup != null) return data
    }
    return null
}

/**
 * HTTP-ответ страницы канала → конфиг. null — не 200, пустое тело или
 * в сообщениях нет данных.
 */
fun parseTelegramChannelResponse(code: Int, html: String?): RemoteConfigData? =
    if (code == 200 && !html.isNullOrBlank()) parseTelegramChannelPage(html) else null

/**
 * Приоритет источника panel_url:
 * - remote (свежий от сервера) если не blank
 * - stored (из storage, кеш предыдущего запроса) если не blank
 * - иначе default
 */
fun resolvePanelUrl(remoteUrl: String?, storedUrl: String?, defaultUrl: String): String {
    // A whitespace-only value counts as blank and falls through.
    remoteUrl?.takeIf { it.isNotBlank() }?.let { return it }
    storedUrl?.takeIf { it.isNotBlank() }?.let { return it }
    return defaultUrl
}

/**
 * Объединить config_urls из нескольких источников.
 * - Фильтрация: пропускает только валидные URL, не больше [max].
 * - Дедупликация: LinkedHashSet удаляет дубли с сохранением порядка.
 * - Нормализация: удаляет trailing slash ("url/" и "url" считаются одним адресом).
 */
fun mergeConfigUrls(vararg lists: List<String>, max: Int = 5): List<String> {
    val result = LinkedHashSet<String>() // сохраняет порядок вставки
    for (list in lists) {
        for (url in list) {
            if (isValidHttpUrl(url)) result.add(url.trim().trimEnd('/'))
            // Checked after the add, so duplicates and invalid URLs never use up the limit. With
            // max ≤ 0, at most one URL is returned.
            if (result.size >= max) return result.toList() // раннее прерывание
        }
    }
    return result.toList()
}
