package com.telsalor.proxy.lite

/** 客服会话里的一条消息；fromSupport 为 true 时是客服发的。 */
data class ChatMessage(
    val id: Long,
    val text: String,
    val fromSupport: Boolean,
    val createdAt: Long,
)
