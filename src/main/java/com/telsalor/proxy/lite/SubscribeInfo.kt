package com.telsalor.proxy.lite

/** 机场流量/到期快照。 */
data class SubscribeInfo(
    val upload: Long,
    val download: Long,
    val transferEnable: Long,
    val expiredAt: Long,
    val planName: String? = null,
)
