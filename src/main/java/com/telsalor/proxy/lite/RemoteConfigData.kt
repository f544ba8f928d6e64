/*
 * Holds a parsed remote config; null fields mean a key was missing or invalid.
 */
package com.telsalor.proxy.lite

data class RemoteConfigData(
  val panelUrl: String? = null,
  val relayUrl: String? = null,
  val configUrls: List<String>? = null,
  val captchaRequired: Boolean = false,
  val version: Int = 1,
  val popup: PopupData? = null,
)
