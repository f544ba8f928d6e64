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

  fun getCONFIG_JSDELIVR_URL(): String =
    "https://cdn.jsdelivr.net/gh/$CONFIG_REPO@main/config.json"

  fun getCONFIG_GITHUB_URL(): String =
    "https://raw.githubusercontent.com/$CONFIG_REPO/main/config.json"

  fun orderSources(adoptedUrls: List<String>, telegramChannelName: String): List<ConfigSource> {
    val baseUrls =
      mergeConfigUrls(
        listOf(CONFIG_DOMAIN_URL, getCONFIG_JSDELIVR_URL(), getCONFIG_GITHUB_URL()),
        adoptedUrls,
        limit = 8,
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
      if (!telegramPlaced && url == getCONFIG_JSDELIVR_URL()) {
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
