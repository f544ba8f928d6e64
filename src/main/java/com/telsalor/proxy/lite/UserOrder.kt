package com.telsalor.proxy.lite

/** One of the user's orders. */
data class UserOrder(
    val tradeNo: String,
    val planId: Int,
    val planName: String,
    val period: String,
    val totalCents: Long,
    val status: Int,
    val createdAt: Long,
)
