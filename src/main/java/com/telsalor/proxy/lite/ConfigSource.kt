/*
 * Models where remote config is read from: a JSON URL or a Telegram channel.
 */
package com.telsalor.proxy.lite

/** 远程配置的一个来源。 */
sealed interface ConfigSource {
    data class JsonUrl(val url: String) : ConfigSource
    data class TelegramChannel(val channel: String) : ConfigSource
}
