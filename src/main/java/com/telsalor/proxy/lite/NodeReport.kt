/*
 * Builds the relay's /report URL, trimming spaces and trailing slashes, and a node-and-kind JSON
 * body.
 */
package com.telsalor.proxy.lite

import org.json.JSONObject

/** 节点故障上报（经客服 relay）的地址与请求体。 */
object NodeReport {
    fun endpoint(relayUrl: String): String = relayUrl.trim().trimEnd('/') + "/report"

    fun body(nodeName: String, kind: String): String =
        JSONObject().put("node", nodeName).put("kind", kind).toString()
}
