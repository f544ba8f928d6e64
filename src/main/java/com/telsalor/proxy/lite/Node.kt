package com.telsalor.proxy.lite

/** 订阅里的一个 VLESS 节点。 */
data class Node(
    val name: String,
    val uuid: String,
    val address: String,
    val port: Int,
    val flow: String,
    val realityPublicKey: String,
    val realityShortId: String,
    val realityServerName: String,
    val security: String,
    val network: String,
    val wsPath: String,
    val wsHost: String,
    val fingerprint: String,
)
