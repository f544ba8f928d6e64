/*
 * Carries a user-facing relay error and its HTTP status, -1 by default.
 */
package com.telsalor.proxy.lite

class ChatRelayException(
    message: String,
    val httpCode: Int = -1,
) : RuntimeException(message)
