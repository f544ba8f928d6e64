/*
 * Runtime error carrying a message and an HTTP status, which defaults to -1.
 */
package com.telsalor.proxy.lite

class PanelApiException(
    message: String,
    val httpCode: Int = -1,
) : RuntimeException(message)
